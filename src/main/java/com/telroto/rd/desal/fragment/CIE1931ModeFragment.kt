/*
 * Lets the user choose a light colour as a CIE 1931 x,y point plus an intensity Y, then stores it
 * as a BLE command or writes it to the group map. A cursor image over the chart image can be moved
 * by touch, by typing x or y into a shared editor, or from saved settings. Pixel positions and x,y
 * values are converted both ways through viewOrigin and viewInterval, which are scaled from a
 * fixed reference layout of the chart. The fields _x, _y and _Y hold the current values, and
 * updateParams reads them back from the text views that mirror them. onResume loads the settings
 * and posts a runnable that measures the laid-out views, which must finish before any conversion
 * or cursor move; onPause saves the values.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.telroto.rd.desal.R
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.util.Config

import java.text.NumberFormat

import org.json.JSONObject

/**
 * Acts as the listener for its own views: touches on the chart image, changes to the intensity
 * seek bar, and clicks on the two coordinate fields.
 */
class CIE1931ModeFragment: BaseFragment(),
    View.OnTouchListener,
    SeekBar.OnSeekBarChangeListener,
    View.OnClickListener{
    private var _xDelta: Int = 0
    private var _yDelta: Int = 0
    /**
     * Measured in the runnable posted from onResume. It centres the cursor horizontally over its
     * aim point and lifts the image above that point.
     */
    lateinit var cursorSize: Size

    // Cursor aim offset height, in pixels
    var _cursorAimH: Int = 0

    // CIE1931 image area on screen, in pixels
    var cie1931Rect: Rect = Rect()

    // root view area on screen, in pixels,
    // we will use rootRect.top to calculate how many pixels to move up (avoid tool bar)
    var rootRect: Rect = Rect()

    /**
     * x,y and Y to set light source
     */
    var _x: Float= 0f
    var _y: Float = 0f
    /**
     * Intensity, taken from the seek bar progress. It is sent as a byte in the single-device
     * command and as a float in the group map.
     */
    var _Y: Int = 0

    /**
     * this is conversion of 'cursor position' in pixels, to CIExy
     * working on local space of CIE1931 Image(0, 0, Img_width, Img_height)
     */
    lateinit var refSize: Size// reference Object, pixels, only Img_width, Img_height
    lateinit var refOrigin: PointF// reference origin point (x:0.0, y:0.0) of graph
    lateinit var refInterval: PointF // pixel count for x+0.1 or y+0.1

    /**
     * Each axis gets its own factor, so a chart stretched unevenly is still scaled correctly on
     * each axis.
     */
    lateinit var ratio: PointF // screen img scaled ratio, in local scale ratio
    lateinit var viewSize: Size // on-screen size of the image
    lateinit var viewOrigin: PointF// after scaled
    lateinit var viewInterval: PointF // pixel count for x+0.1 or y+0.1 after scaled
    /* use along with refSize ... viewOrigin + cursor pos => CIExy, and CIExy to cursor pos*/


    init {
        isBarBleVisible = true
    }

    /**
     * Only onProgressChanged is used; starting or stopping a drag needs no action.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onClick(v: View?) {
        // Tapping a coordinate field hides the chart and both fields and shows one shared editor
        // in their place. The editor is filled with the field's current text, so editing starts
        // from the current value.
        if (v==requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text)) {
            requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cie1931).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).visibility = View.GONE
            requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.cie1931_y).visibility = View.GONE
            requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).setText(requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text).text.toString())
        }
        else if (v==requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text)){
            requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cie1931).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).visibility = View.GONE
            // For y the x label is hidden instead of the y label. The editor-action listener
            // checks which label is gone to decide which field the typed value belongs to.
            requireView().findViewById<TextView>(R.id.cie1931_x).visibility = View.GONE
            requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text).visibility = View.GONE
            requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).setText(requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text).text.toString())
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // This method also runs when onResume sets the progress and the value changes, because the
        // listener is registered before the progress is set.
        if (seekBar == requireView().findViewById<SeekBar>(R.id.fragment_cie1931_mode_isi_bar)) {
            _Y = progress

            // In group control the triple goes into the group map under "CIE". Otherwise it
            // replaces the controller's pending command bytes.
            if (mActivity.bleController.isGroupControl) {
                writeToHashMap("CIE", floatArrayOf(_x, _y, _Y.toFloat()))
            } else {
                mActivity.bleController
                    .cmdBytes = BLEPacket.cmdModeXy(_x, _y, _Y.toByte())
            }
            requireView().findViewById<TextView>(R.id.fragment_cie1931_mode_isi_text)
                .setText(requireView().findViewById<SeekBar>(R.id.fragment_cie1931_mode_isi_bar).progress.toString())

            // The new progress is used directly here, so the colour follows the bar even before
            // any text is re-read.
            val rgb = mActivity.convertCIExyToRGB(_x, _y, progress.toFloat())
            requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).setColorFilter(
                Color.rgb(rgb[0], rgb[1], rgb[2]), PorterDuff.Mode.MULTIPLY
            )
        }
    }

    /**
     * Parses with the default locale, the same locale String.format uses to write these fields, so
     * a comma decimal mark round-trips. NumberFormat.parse throws ParseException on text it cannot
     * read.
     */
    private fun updateParams() {
        val numberFormat = NumberFormat.getInstance()
        _x = numberFormat.parse(
            requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text).text.toString()
        ).toFloat()
        _y = numberFormat.parse(
            requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text).text.toString()
        ).toFloat()
        _Y= numberFormat.parse(
            requireView().findViewById<TextView>(R.id.fragment_cie1931_mode_isi_text).text.toString()
        ).toInt()
    }

    /**
     * Returns the cursor's aim point in global screen coordinates, the space that rawX/rawY and
     * cie1931Rect use. Adding half the width centres x. For y, the point is the bottom of the
     * image raised by _cursorAimH, with rootRect.top added to turn margin space into global space.
     */
    fun cursorPosition() : PointF{
        val params = requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).layoutParams as RelativeLayout.LayoutParams
        val pt = PointF()
        pt.x = params.leftMargin.toFloat() + cursorSize.width/2
        pt.y =  params.topMargin.toFloat() + cursorSize.height + rootRect.top - _cursorAimH
        return pt
    }

    /**
     * x[0.8], y[0.9]
     * originX: 48, horizontal 104
     * originY: 853, vertical 95
     * area: 0,0~882x887
     * px to cie, after scaled
     * PointF pt_xy=(pt_px-ori)/int*0.1f
     */
    fun cursorPositionToCIExy(pt:PointF) : PointF {
        // Example with the chart shown at reference size (ratio 1, origin 48,853, interval
        // 104,95): local point (152,758) gives x = 104/104*0.1 = 0.1 and y = 95/95*0.1 = 0.1.
        val xy = PointF()
        // Turns the global point into coordinates relative to the top-left of the chart image.
        var pt_glo = PointF(pt.x - cie1931Rect.left, pt.y - cie1931Rect.top)
        // handle overflow
        pt_glo.x = if (pt_glo.x < viewOrigin.x) viewOrigin.x else pt_glo.x
        // Only the low sides are clamped. A point left of the origin or below it on screen maps to
        // 0; no upper limit is applied here.
        pt_glo.y = if (pt_glo.y > viewOrigin.y) viewOrigin.y else pt_glo.y

        // The y axis runs up in CIE but down on screen, which is why y is origin minus point.
        xy.x = (pt_glo.x - viewOrigin.x)/viewInterval.x*0.1f
        xy.y = (viewOrigin.y - pt_glo.y)/viewInterval.y*0.1f
        // round to 3 digits after point
        xy.x = Math.rint((xy.x*1000f).toDouble()).toFloat()/1000f
        // Example: 0.12345 becomes 123.45, then 123, then 0.123. Math.rint rounds exact halves to
        // the even neighbour.
        xy.y = Math.rint((xy.y*1000f).toDouble()).toFloat()/1000f
        return xy
    }

    fun moveCursorByCIExy(xy : PointF) {
        val pt = PointF()
        // The clamp writes back into the caller's PointF. For example, 0.85 for x becomes 0.8 and
        // -0.1 becomes 0.
        xy.x = if (xy.x>0.8) 0.8f else if (xy.x < 0) 0f else xy.x
        xy.y = if (xy.y>0.9) 0.9f else if (xy.y < 0) 0f else xy.y

        // This is the inverse of cursorPositionToCIExy: each 0.1 step is viewInterval pixels, so 0.1
        // becomes 1.0 * viewInterval. The y axis points up in CIE but down on screen, so the offset
        // is subtracted from viewOrigin.y.
        pt.x = xy.x*10f* viewInterval.x + viewOrigin.x
        pt.y = viewOrigin.y - xy.y*10f*viewInterval.y
        // Local chart coordinates become global ones by adding the image's global top-left.
        pt.x += cie1931Rect.left
        pt.y += cie1931Rect.top
        // These two steps undo the offsets added in cursorPosition and turn the aim point into the
        // top-left margins. At ratio 1, xy (0.1,0.1) lands on local (152,758), which reads back as
        // (0.1,0.1) up to the integer truncation below.
        pt.x -= cursorSize.width/2
        pt.y -= (cursorSize.height + rootRect.top - _cursorAimH)

        val params = requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).layoutParams as RelativeLayout.LayoutParams
        // toInt truncates toward zero, so a read-back point can differ from the target by under a
        // pixel.
        params.leftMargin = pt.x.toInt()
        params.topMargin = pt.y.toInt()
        // Assigning layoutParams again makes the view request a new layout, so the margin change
        // takes effect.
        requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).layoutParams = params
    }

    /**
     * Reads the aim point of the cursor's current margins and writes the resulting x,y into the
     * two fields.
     */
    fun updateCIExy(){
        val pt = cursorPositionToCIExy(cursorPosition())
        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text).setText(pt.x.toString())
        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text).setText(pt.y.toString())
    }

    /**
     * updateParams runs first, so the colour follows what the text fields show rather than only
     * the values held in memory.
     */
    fun updateCursorColor(){
        updateParams()
        val rgb = mActivity.convertCIExyToRGB(_x, _y, _Y.toFloat())
        requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).setColorFilter(
            Color.rgb(rgb[0], rgb[1], rgb[2]), PorterDuff.Mode.MULTIPLY
        )
    }

    /**
     * rawX/rawY are screen coordinates, the same space as cie1931Rect from getGlobalVisibleRect,
     * so they can be compared directly.
     */
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        var cursor_xy = PointF(e.rawX, e.rawY)
        // check if touch inside CIE1931 image area; outside it nothing changes
        if (cursor_xy.x.toInt() < cie1931Rect.left ||
            cursor_xy.x.toInt() > cie1931Rect.right ||
            cursor_xy.y.toInt() > cie1931Rect.bottom ||
            cursor_xy.y.toInt() < cie1931Rect.top)
            // Returning false leaves touches outside the chart unconsumed, so nothing changes.
            return false
        var rel_xy = cursorPositionToCIExy(cursor_xy)

        _x = rel_xy.x
        _y = rel_xy.y
        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text).setText(String.format("%.3f", _x))
        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text).setText(String.format("%.3f", _y))
        // The colour uses the Y shown in the intensity text; the command below uses the _Y field.
        val Y = requireView().findViewById<TextView>(R.id.fragment_cie1931_mode_isi_text).text.toString().toFloat()
        val rgb = mActivity.convertCIExyToRGB(rel_xy.x, rel_xy.y, Y)
        requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).setColorFilter(
            Color.rgb(rgb[0], rgb[1], rgb[2]), PorterDuff.Mode.MULTIPLY
        )
        // This is the same group-or-single rule used for seek bar changes and for typed values.
        if (mActivity.bleController.isGroupControl) {
            writeToHashMap("CIE", floatArrayOf(_x, _y, _Y.toFloat()))
        } else {
            mActivity.bleController
                    .cmdBytes = BLEPacket.cmdModeXy(_x, _y, _Y.toByte())
        }

        // update UI after handle overflow
        val layoutParams = requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).layoutParams as RelativeLayout.LayoutParams
        // These margins put the cursor's aim point under the finger: half the width to the left,
        // and the image height up, less the aim offset, minus rootRect.top to convert global y to
        // margin space.
        layoutParams.leftMargin = e.rawX.toInt() - cursorSize.width/2
        layoutParams.topMargin = e.rawY.toInt() - cursorSize.height - rootRect.top + _cursorAimH
        requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).layoutParams = layoutParams // only RelativeLayout.LayoutParams for parent that are RelativeLayout

        when(e.action){
            MotionEvent.ACTION_DOWN->{}
            MotionEvent.ACTION_UP->{}
        }
        // Consuming the event keeps later move events of the gesture coming to this listener.
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cie1931_mode, container, false)
    }

    /**
     * Listeners are attached on every resume, after the view exists, so they always refer to the
     * current view.
     */
    override fun onResume() {
        super.onResume()
        mActivity.supportActionBar?.setTitle(R.string.lobby_mode_cie1931_abbr)
        mActivity.supportActionBar?.setSubtitle(R.string.lobby_group2)

        requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cie1931).setOnTouchListener(this)
        requireView().findViewById<SeekBar>(R.id.fragment_cie1931_mode_isi_bar).setOnSeekBarChangeListener(this)
        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text).setOnClickListener(this)
        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text).setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).setOnEditorActionListener(object: TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action commits a value; other editor actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Input that is not a number (a comma decimal mark counts as a point), or a
                    // value at or above the axis limit (0.8 for x, 0.9 for y), is replaced by the
                    // current field text, so the previous value is kept.
                    if (requireView().findViewById<TextView>(R.id.cie1931_y).visibility == View.GONE) {
                        if (requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).text.toString()
                                .replace(',', '.').toFloatOrNull().let { it == null || it >= 0.8 }
                        ) {
                            requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText)
                                .setText(requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text).text)
                        }
                        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text)
                            .setText(
                                String.format(
                                    "%.3f",
                                    requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).text.toString()
                                        .replace(',', '.').toFloat()
                                )
                            )
                    } else if (requireView().findViewById<TextView>(R.id.cie1931_x).visibility == View.GONE) {
                        if (requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).text.toString()
                                .replace(',', '.').toFloatOrNull().let { it == null || it >= 0.9 }
                        ) {
                            requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText)
                                .setText(requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text).text)
                        }
                        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text)
                            .setText(
                                String.format(
                                    "%.3f",
                                    requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).text.toString()
                                        .replace(',', '.').toFloat()
                                )
                            )
                    }
                    // The chart, cursor, both labels and both fields come back, and the shared
                    // editor is hidden until the next tap.
                    requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cie1931)
                        .visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.cie1931_x).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.cie1931_y).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text)
                        .visibility = View.VISIBLE
                    requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text)
                        .visibility = View.VISIBLE
                    requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText).visibility =
                        View.GONE

                    hideKeyboard(requireView().findViewById<EditText>(R.id.fragment_cie1931_mode_editText))
                    // The order matters: the new text is parsed into _x/_y first, then the cursor
                    // is moved, then recoloured from those values, then sent as a touch sends it.
                    updateParams()
                    moveCursorByCIExy(PointF(_x, _y))
                    updateCursorColor()
                    if (mActivity.bleController.isGroupControl) {
                        writeToHashMap("CIE", floatArrayOf(_x, _y, _Y.toFloat()))
                    } else {
                        mActivity.bleController.cmdBytes = BLEPacket.cmdModeXy(_x, _y, _Y.toByte())
                    }

                    // Returning true consumes the Done action after the value has been applied.
                    return true
                }
                return false
            }
        })

        // Missing settings fall back to x 0.3, y 0.3 and intensity 100.
        val configFrag = mActivity.config.getSettingByFragmentTag(Config.FRAG_CIE1931)
        _x = configFrag.optDouble(Config.FIELD_F_X, 0.3).toFloat()
        _y = configFrag.optDouble(Config.FIELD_F_Y, 0.3).toFloat()
        _Y = configFrag.optInt(Config.FIELD_I_ISI, 100)
        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_x_text).setText(String.format("%.3f", _x))
        requireView().findViewById<AppCompatEditText>(R.id.fragment_cie1931_mode_y_text).setText(String.format("%.3f", _y))
        requireView().findViewById<SeekBar>(R.id.fragment_cie1931_mode_isi_bar).progress=_Y
        // The loaded values are stored as a single-device command here, whatever isGroupControl
        // is.
        mActivity.bleController.cmdBytes = BLEPacket.cmdModeXy(_x, _y, _Y.toByte())

        // Views have no size before layout. The posted runnable runs after layout, so widths and
        // global rectangles are real. cursorSize, viewOrigin and viewInterval are lateinit and set
        // only here, so anything that uses them must run after this.
        view?.post (object: Runnable {
            override fun run() {
                cursorSize = Size(requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).width,
                    requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cursor).height)
                // The chart's global rectangle is the area touches are tested against and
                // converted within.
                requireView().findViewById<ImageView>(R.id.fragment_cie1931_mode_cie1931).getGlobalVisibleRect(cie1931Rect)
                requireView().getGlobalVisibleRect(rootRect)
                Log.e(this@CIE1931ModeFragment.javaClass.simpleName, "rootRect: $rootRect, cie1931Rect:$cie1931Rect, cursorSize:$cursorSize")

                //Reference Image
                refSize = Size(882, 887) //working area of the reference CIE1931 image
                refOrigin = PointF(48f, 853f)
                refInterval = PointF(104f, 95f)
                // viewSize is the visible area of the chart image, so scaling follows how large it
                // is actually drawn.
                viewSize = Size(cie1931Rect.width(), cie1931Rect.height())
                // The reference numbers are scaled to the displayed image size. Example: if the
                // image is shown 441 px wide, ratio.x is 0.5, viewOrigin.x is 24 and viewInterval.x is
                // 52.
                ratio = PointF(viewSize.width/refSize.width.toFloat(), viewSize.height/refSize.height.toFloat())
                viewOrigin = PointF(refOrigin.x*ratio.x, refOrigin.y*ratio.y)
                viewInterval = PointF(refInterval.x*ratio.x, refInterval.y*ratio.y)

                Log.e(this@CIE1931ModeFragment.javaClass.simpleName, "refSize: $refSize, refOrigin: $refOrigin, refInterval: $refInterval")
                Log.e(this@CIE1931ModeFragment.javaClass.simpleName, "rt: $ratio")
                Log.e(this@CIE1931ModeFragment.javaClass.simpleName, "viewSize: $viewSize, viewOrigin: $viewOrigin, viewInterval: $viewInterval")
                Log.e(this@CIE1931ModeFragment.javaClass.simpleName, "density:${resources.displayMetrics.density}, _cursorAimH:$_cursorAimH")

                // Reflect all param to UI, Make cursor goes to _x,_y position
                moveCursorByCIExy(PointF(_x, _y))
                // The fields were just filled from the config, so the cursor takes the saved
                // colour as well as the saved position.
                updateCursorColor()

                // when rootView is fully layout, this runnable will be triggered
            }
        })
    }

    /**
     * The values are re-read from the text views, so anything typed or touched since the last
     * change is saved. Unparsable field text makes this throw.
     */
    override fun onPause() {
        super.onPause()
        updateParams()
        val persist: JSONObject = JSONObject()
        persist.put(Config.FIELD_F_X, _x)
        persist.put(Config.FIELD_F_Y, _y)
        persist.put(Config.FIELD_I_ISI, _Y)
        // Values are stored under this fragment's tag and written out at once by save.
        this.mActivity.config.putSettingByFragmentTag(Config.FRAG_CIE1931, persist)
        this.mActivity.config.save()
    }

    /**
     * resources become usable once the fragment is attached, so the pixel offset is computed here.
     */
    override fun onAttach(context: Context?) {
        // Example: 11.5 dp at density 2.0 gives 23 px; at 3.0 it gives 34.5, which is truncated to
        // 34.
        super.onAttach(context)
        // dp to pixels
        _cursorAimH = (11.5f*resources.displayMetrics.density).toInt()
    }
}
