/*
 * Drives a hue, saturation and intensity colour screen: a round image works as a hue and
 * saturation picker with a movable cursor, three seek bars hold H, S and I, and one shared text
 * panel lets a single value be typed in. Touching the image, dragging a bar, confirming typed text
 * and restoring saved settings all end in onProgressChanged, because that handler does not check
 * fromUser. That handler stores the value in _h, _s or _i, moves the cursor for H and S, shows two
 * xy values, tints the cursor and passes the triple to the BLE controller. The bar values are
 * written to the activity's config in onPause and read back in onResume. Cursor placement relies
 * on _cursorAimH, which onAttach sets before any view exists.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.util.Size
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.telroto.rd.desal.R
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.util.Config

import org.json.JSONObject

/**
 * Acts as its own listener for all three seek bars, for touches on the colour image and for clicks
 * on the three value labels, so each callback tells the sources apart by comparing the view it
 * receives with findViewById results.
 */
class HSIModeFragment : BaseFragment(), SeekBar.OnSeekBarChangeListener, View.OnTouchListener,
    View.OnClickListener {
    /**
     * Pixel offset added to every cursor topMargin so that a point inside the cursor image, not
     * its bottom edge, sits on the chosen colour; it stays 0 until onAttach converts 11.5 dp to
     * pixels.
     */
    var _cursorAimH = 0
    var _h = 0
    var _s = 0
    var _i = 0

    init {
        isBarBleVisible = true
    }

    /**
     * A click on one of the value labels opens the edit panel for that value: the panel's label is
     * set to the letter that the Done handler in onResume later matches, and the editor starts
     * with the value's current text.
     */
    override fun onClick(v: View?) {
        if (v == view!!.findViewById<View>(R.id.fragment_hsi_mode_h_text)) {
            view!!.findViewById<TextView>(R.id.textViewHSI).text = "H"
            view!!.findViewById<EditText>(R.id.editTextHSI).setText(
                view!!.findViewById<TextView>(R.id.fragment_hsi_mode_h_text).text)
        } else if (v == view!!.findViewById<View>(R.id.fragment_hsi_mode_s_text)) {
            view!!.findViewById<TextView>(R.id.textViewHSI).text = "S"
            view!!.findViewById<EditText>(R.id.editTextHSI).setText(
                view!!.findViewById<TextView>(R.id.fragment_hsi_mode_s_text).text)
        } else if (v == view!!.findViewById<View>(R.id.fragment_hsi_mode_i_text)) {
            view!!.findViewById<TextView>(R.id.textViewHSI).text = "I"
            view!!.findViewById<EditText>(R.id.editTextHSI).setText(
                view!!.findViewById<TextView>(R.id.fragment_hsi_mode_i_text).text)
        }

        // Shows the edit panel and hides the picker image, the cursor and all three value rows;
        // the Done handler in onResume reverses exactly these six visibility changes.
        view!!.findViewById<LinearLayout>(R.id.LLHSI).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_img).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.LLH).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.LLS).visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.LLI).visibility = View.GONE
    }

    fun calcAngle(p1: PointF, p2: PointF): Float {
        /**************
         * This formula is used to compute the angle from point A to point B
         * in all degrees form 0 to 360 takes into account the position of the two points
         */
        val dx = p2.x - p1.x
        val dy = p2.y - p1.y

        var angle: Float
        // for degenerate cases
        angle = if (dx == 0f) {
            (Math.PI / 2).toFloat()
            // normal case
        } else {
            // For dx == 0 the angle is π/2 whether the point lies above or below, and the quadrant
            // checks below then pick the side: dy >= 0 keeps π/2, while dy < 0 gives 2π - π/2.
            Math.atan(Math.abs(dy / dx).toDouble()).toFloat()
        }

        // atan of |dy/dx| yields only 0 to π/2, so these branches place it in the right quadrant;
        // screen y grows downward, so dy < 0 means the point is above the centre.
        if (dx < 0 && dy >= 0) {
            angle = Math.PI.toFloat() - angle
        } else if (dx < 0 && dy < 0) {
            angle += Math.PI.toFloat()
        } else if (dx >= 0 && dy < 0) {
            angle = (2 * Math.PI).toFloat() - angle
        }
        // round to range [0; 360]
        angle = Math.rint((angle / (2 * Math.PI).toFloat() * 360f).toDouble()).toFloat() - 270
        if (angle < 0) angle += 360f

        return angle
    }

    /**
     * Places the cursor at hue h and the current saturation _s on the disc, using the same angle
     * convention that calcAngle inverts, so a touch and a bar change land on the same spot.
     */
    fun moveCursorByH(h: Int) {
        // Subtracting 90 turns hue 0 into -90°, whose sine is -1, so the cursor sits above the
        // centre; hue 90 becomes 0° and sits to the right, as calcAngle expects.
        val rotate = (h - 90).toDouble()
        val rotate_rad = Math.toRadians(rotate)

        // Create points for move
        val pointAim = PointF()

        // Get rects
        val rootRect = Rect()
        val imageRect = Rect()

        // Compute size of cursor and size of image
        val cursorSize = Size(
            view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).width,
            view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).height)
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_img)
            .getGlobalVisibleRect(imageRect)
        view!!.getGlobalVisibleRect(rootRect)

        // Compute center point
        val imageCenterX = (imageRect.left + imageRect.right) / 2f
        val imageCenterY = (imageRect.top + imageRect.bottom) / 2f
        val centerPoint = PointF(imageCenterX, imageCenterY)

        // Compute distance from center
        val lengthFromCenter = _s.toFloat() / 100f * (imageRect.width() * 0.955f / 2f)
        pointAim.x = (centerPoint.x + lengthFromCenter * Math.cos(rotate_rad)).toFloat()
        pointAim.y = (centerPoint.y + lengthFromCenter * Math.sin(rotate_rad)).toFloat()
        // Move cursor
        val params = view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor)
            .layoutParams as RelativeLayout.LayoutParams
        // Subtracting half the cursor width centres the cursor horizontally on the aim point; the
        // division is an integer division, so odd widths lose half a pixel.
        params.leftMargin = (pointAim.x - cursorSize.width / 2).toInt()
        // rootRect holds the fragment root's on-screen bounds, so subtracting its top turns the
        // global y into a root-relative margin. Lifting by the cursor height and dropping by
        // _cursorAimH puts the point _cursorAimH above the cursor's bottom edge on the aim point.
        params.topMargin = (pointAim.y - cursorSize.height - rootRect.top + _cursorAimH).toInt()
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).layoutParams =
            params
    }

    /**
     * Same placement as moveCursorByH, but with the new saturation passed in as s and the hue read
     * from _h, so the bars can be changed in either order.
     */
    fun moveCursorByS(s: Int) {
        // Create points for move
        val pointAim = PointF()

        // Get rects
        val rootRect = Rect()
        val imageRect = Rect()

        // Compute size of cursor and size of image
        val cursorSize = Size(
            view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).width,
            view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).height)
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_img)
            .getGlobalVisibleRect(imageRect)
        view!!.getGlobalVisibleRect(rootRect)

        // Compute center point
        val imageCenterX = (imageRect.left + imageRect.right) / 2f
        val imageCenterY = (imageRect.top + imageRect.bottom) / 2f
        val centerPoint = PointF(imageCenterX, imageCenterY)

        // Compute distance from center
        val lengthFromCenter = s.toFloat() / 100f * (imageRect.width() * 0.955f / 2f)
        // Uses the same -90° hue offset as moveCursorByH.
        val rotate_rad = Math.toRadians(_h.toDouble() - 90)
        pointAim.x = (centerPoint.x + lengthFromCenter * Math.cos(rotate_rad)).toFloat()
        pointAim.y = (centerPoint.y + lengthFromCenter * Math.sin(rotate_rad)).toFloat()
        // Move cursor
        val params = view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor)
            .layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = (pointAim.x - cursorSize.width / 2).toInt()
        // Uses the same vertical adjustment as moveCursorByH: it works in root-relative
        // coordinates, lifts by the cursor height and lowers by _cursorAimH.
        params.topMargin = (pointAim.y - cursorSize.height - rootRect.top + _cursorAimH).toInt()
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).layoutParams =
            params
    }

    /**
     * Euclidean distance between the two points; each square is narrowed to Float before the sum,
     * and the result is the same whichever order the points are given in.
     */
    fun calcVectorLength(p1: PointF, p2: PointF): Float {
        val dx = (p1.x - p2.x).toDouble()
        val dy = (p1.y - p2.y).toDouble()
        return Math.sqrt((Math.pow(dx, 2.0).toFloat() + Math.pow(dy, 2.0).toFloat()).toDouble()).toFloat()
    }

    /**
     * Turns a touch on the image into hue and saturation by setting the H and S bars. The bar
     * changes run through onProgressChanged, which sets _h and _s, moves the cursor through
     * moveCursorByH and moveCursorByS and sends the colour. This method then places the cursor
     * directly at the finger.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Get rects
        val rootRect = Rect()
        val imageRect = Rect()

        // Compute size of cursor and size of image
        val cursorSize = Size(
            view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).width,
            view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).height)
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_img)
            .getGlobalVisibleRect(imageRect)
        view!!.getGlobalVisibleRect(rootRect)

        // Compute center point
        val imageCenterX = (imageRect.left + imageRect.right) / 2f
        val imageCenterY = (imageRect.top + imageRect.bottom) / 2f
        val centerPoint = PointF(imageCenterX, imageCenterY)
        val pointRight = PointF(event.rawX, event.rawY)

        val H = calcAngle(centerPoint, pointRight).toInt()
        // Distance as a percentage of the same 0.955 × half-width radius that the move methods
        // use. With a 191 px radius and a touch 95.5 px from the centre, S is 50; a touch beyond
        // the disc gives more than 100, and the SeekBar limits that to its own range.
        val S = calcVectorLength(
            centerPoint, pointRight) / ((0.955f * imageRect.width()) / 2f) * 100f
        // The bars are set before the bounds check, so a touch outside the image still changes H
        // and S but is then reported as not handled.
        view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_h_bar).progress = H
        view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_s_bar).progress = S.toInt()

        val xEvent = event.rawX.toInt()
        val yEvent = event.rawY.toInt()
        // A touch outside the image's visible rectangle returns false; on a down event this means
        // the rest of that gesture is not delivered to this listener.
        if (xEvent < imageRect.left || xEvent > imageRect.right || yEvent > imageRect.bottom || yEvent < imageRect.top) return false

        // Move cursor
        val params = view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor)
            .layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = xEvent - cursorSize.width / 2
        // Uses the same vertical adjustment as the move methods, applied to the raw touch point.
        params.topMargin = yEvent - cursorSize.height - rootRect.top + _cursorAimH
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).layoutParams = params

        return true // Return true to indicate we are interested in receiving further events
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hsi_mode, container, false)
    }

    /**
     * Sets the action bar title and subtitle, registers this fragment as listener on each resume,
     * and then restores the saved bar values.
     */
    override fun onResume() {
        super.onResume()
        if (mActivity.supportActionBar != null) mActivity.supportActionBar!!.setTitle(R.string.lobby_mode_hsi)
        if (mActivity.supportActionBar != null) mActivity.supportActionBar!!.setSubtitle(R.string.lobby_group2)
        view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_h_bar)
            .setOnSeekBarChangeListener(this)
        view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_s_bar)
            .setOnSeekBarChangeListener(this)
        view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_i_bar)
            .setOnSeekBarChangeListener(this)
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_img).setOnTouchListener(this)
        view!!.findViewById<View>(R.id.fragment_hsi_mode_h_text).setOnClickListener(this)
        view!!.findViewById<View>(R.id.fragment_hsi_mode_s_text).setOnClickListener(this)
        view!!.findViewById<View>(R.id.fragment_hsi_mode_i_text).setOnClickListener(this)
        view!!.findViewById<EditText>(R.id.editTextHSI)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                    v: TextView?,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {
                    // Only the IME Done action is handled; it is consumed by returning true, and
                    // every other action returns false so the default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (view!!.findViewById<TextView>(R.id.textViewHSI).text == "H") {
                            // An empty entry, one too long for an Int, or one above 360 is replaced
                            // by the current hue text, so the bar keeps its value.
                            if (view!!.findViewById<EditText>(R.id.editTextHSI).text == null || view!!.findViewById<EditText>(
                                    R.id.editTextHSI).text.length == 0 || (
                                    view!!.findViewById<EditText>(R.id.editTextHSI).text.toString().toIntOrNull() ?: Int.MAX_VALUE
                                ) > 360
                            )
                                view!!.findViewById<EditText>(R.id.editTextHSI).setText(
                                    view!!.findViewById<TextView>(R.id.fragment_hsi_mode_h_text).text)
                            // The check above guarantees non-empty text; the assigned progress is
                            // limited to the bar's range, and onProgressChanged then applies it as
                            // if the user had dragged the bar.
                            view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_h_bar).progress =
                                Integer.parseInt(
                                    view!!.findViewById<EditText>(R.id.editTextHSI).text.toString())
                        } else if (view!!.findViewById<TextView>(R.id.textViewHSI).text == "S") {
                            if (view!!.findViewById<EditText>(R.id.editTextHSI).text == null || view!!.findViewById<EditText>(
                                    R.id.editTextHSI).text.length == 0 || (
                                    view!!.findViewById<EditText>(R.id.editTextHSI).text.toString().toIntOrNull() ?: Int.MAX_VALUE
                                ) > 100
                            )
                                view!!.findViewById<EditText>(R.id.editTextHSI).setText(
                                    view!!.findViewById<TextView>(R.id.fragment_hsi_mode_s_text).text)
                            view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_s_bar).progress =
                                Integer.parseInt(
                                    view!!.findViewById<EditText>(R.id.editTextHSI).text.toString())
                        } else if (view!!.findViewById<TextView>(R.id.textViewHSI).text == "I") {
                            if (view!!.findViewById<EditText>(R.id.editTextHSI).text == null || view!!.findViewById<EditText>(
                                    R.id.editTextHSI).text.length == 0 || (
                                    view!!.findViewById<EditText>(R.id.editTextHSI).text.toString().toIntOrNull() ?: Int.MAX_VALUE
                                ) > 100
                            )
                                view!!.findViewById<EditText>(R.id.editTextHSI).setText(
                                    view!!.findViewById<TextView>(R.id.fragment_hsi_mode_i_text).text)
                            view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_i_bar).progress =
                                Integer.parseInt(
                                    view!!.findViewById<EditText>(R.id.editTextHSI).text.toString())
                        }
                        // Returns from the edit panel to the picker view, reversing the visibility
                        // changes made in onClick.
                        view!!.findViewById<LinearLayout>(R.id.LLHSI).visibility = View.GONE
                        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_img).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor).visibility = View.VISIBLE
                        view!!.findViewById<LinearLayout>(R.id.LLH).visibility = View.VISIBLE
                        view!!.findViewById<LinearLayout>(R.id.LLS).visibility = View.VISIBLE
                        view!!.findViewById<LinearLayout>(R.id.LLI).visibility = View.VISIBLE
                        hideKeyboard(view!!.findViewById<EditText>(R.id.editTextHSI))
                        return true
                    }
                    return false
                }
            })

        // Reads the values stored by onPause under the HSI fragment tag; a missing key restores as
        // 0.
        val settings = mActivity.config.getSettingByFragmentTag(Config.FRAG_HSI)
        val savedH = settings.optInt(Config.FIELD_I_H, 0)
        val savedS = settings.optInt(Config.FIELD_I_S, 0)
        val savedI = settings.optInt(Config.FIELD_I_I, 0)
        // Posting puts the progress writes after onResume on the view's message queue, so the
        // resulting onProgressChanged calls measure the image and cursor later; a saved value
        // equal to a bar's current progress fires no change callback.
        if (view != null) view!!
            .post(object : Runnable {
                override fun run() {
                    view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_h_bar).progress =
                        savedH
                    view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_s_bar).progress =
                        savedS
                    view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_i_bar).progress =
                        savedI
                }
            })
    }

    /**
     * Saves the three bar positions into a new JSONObject under the same keys that onResume reads,
     * stores it by fragment tag and asks the config to save, so the next resume restores them.
     */
    override fun onPause() {
        super.onPause()
        val settings = JSONObject()
        settings.put(Config.FIELD_I_H, view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_h_bar).progress)
        settings.put(Config.FIELD_I_S, view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_s_bar).progress)
        settings.put(Config.FIELD_I_I, view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_i_bar).progress)
        mActivity.config.putSettingByFragmentTag(Config.FRAG_HSI, settings)
        mActivity.config.save()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Converts 11.5 dp to pixels and truncates the result; at density 2.0 this gives 23 px. It
        // is set here because the cursor code that uses it can run from onResume onward.
        _cursorAimH = (11.5f * resources.displayMetrics.density).toInt()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when {
            seekBar == view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_h_bar) -> {
                view!!.findViewById<TextView>(R.id.fragment_hsi_mode_h_text).text =
                    progress.toString()
                _h = progress

                moveCursorByH(_h)
            }
            seekBar == view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_s_bar) -> {
                view!!.findViewById<TextView>(R.id.fragment_hsi_mode_s_text).text =
                    progress.toString()
                _s = progress

                moveCursorByS(_s)
            }
            seekBar == view!!.findViewById<SeekBar>(R.id.fragment_hsi_mode_i_bar) -> {
                view!!.findViewById<TextView>(R.id.fragment_hsi_mode_i_text).text =
                    progress.toString()
                _i = progress
            }
        }

        val hsi = intArrayOf(_h, _s, _i)
        val rgb = intArrayOf(0, 0, 0)
        val xy = floatArrayOf(0f, 0f)

        mActivity.convertHsiToRgb(hsi, rgb)
        mActivity.convertRgbToXy(rgb, xy)

        // Rounds to three decimals before formatting; for example 0.31249 becomes 312.49, rint
        // gives 312, and the displayed text is 0.312.
        xy[0] = Math.rint((xy[0] * 1000f).toDouble()).toFloat() / 1000f
        xy[1] = Math.rint((xy[1] * 1000f).toDouble()).toFloat() / 1000f
        view!!.findViewById<AppCompatEditText>(R.id.fragment_hsi_mode_x_text).setText(
            String.format("%.3f", xy[0]))
        view!!.findViewById<AppCompatEditText>(R.id.fragment_hsi_mode_y_text).setText(
            String.format("%.3f", xy[1]))
        // MULTIPLY tints the cursor image with the converted RGB colour, so the cursor shows the
        // colour being sent.
        view!!.findViewById<ImageView>(R.id.fragment_hsi_mode_cursor)
            .setColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]), PorterDuff.Mode.MULTIPLY)

        // In group control the triple is stored through writeToHashMap under the key "HSI" as
        // floats; otherwise a single-device HSI packet is built and set as the controller's
        // cmdBytes.
        if (mActivity.bleController.isGroupControl) { // Group control
            writeToHashMap("HSI", floatArrayOf(_h.toFloat(), _s.toFloat(), _i.toFloat()))
        } else { // Single device control
            mActivity.bleController
                .cmdBytes = BLEPacket.cmdModeHsi(_h, _s.toByte(), _i.toByte())
        }
    }
}
