/*
 * Lets the user set red, green and blue levels with three seek bars or a typed value, previews the
 * mixed color and sends it over BLE, either as a group entry or as a single-device command.
 * onResume attaches the listeners and then restores the saved levels from the config; onPause
 * writes them back. Tapping a channel's number label swaps the three bar rows for one entry row
 * (onClick), and Done in that row sets the chosen bar and swaps back. The seek bars hold the
 * levels, and the textViewRGB label holds which channel the entry row edits.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.telroto.rd.desal.R
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.util.Config

import org.json.JSONObject

class RGBModeFragment : BaseFragment(), SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    init {
        isBarBleVisible = true
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rgb_mode, container, false)
    }

    override fun onResume() {
        super.onResume()
        mActivity.supportActionBar?.setTitle(R.string.lobby_mode_rgb)
        mActivity.supportActionBar?.setSubtitle(R.string.lobby_group2)

        // Listeners are attached on every resume, before the saved levels are loaded below, so
        // restoring a bar also updates its label and the preview and sends the color.
        requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_r_bar).setOnSeekBarChangeListener(this)
        requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_g_bar).setOnSeekBarChangeListener(this)
        requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_b_bar).setOnSeekBarChangeListener(this)

        requireView().findViewById<TextView>(R.id.fragment_rgb_mode_r_text).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.fragment_rgb_mode_g_text).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.fragment_rgb_mode_b_text).setOnClickListener(this)

        requireView().findViewById<EditText>(R.id.editTextRGB).setOnEditorActionListener( object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action is handled; returning false for any other action leaves it
                // to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // empty, too long or out-of-range input falls back to the current channel value
                    if (requireView().findViewById<TextView>(R.id.textViewRGB).text == "R"){
                        // Text that does not parse as an Int maps to Int.MAX_VALUE and is replaced
                        // just like a number above 255: typing "300" while the R label shows "120"
                        // resets the field to "120", so the bar stays at 120.
                        if (requireView().findViewById<EditText>(R.id.editTextRGB).text == null || requireView().findViewById<EditText>(R.id.editTextRGB).text.isEmpty() || (requireView().findViewById<EditText>(R.id.editTextRGB).text.toString().toIntOrNull() ?: Int.MAX_VALUE) > 255){
                            requireView().findViewById<EditText>(R.id.editTextRGB).setText(requireView().findViewById<TextView>(R.id.fragment_rgb_mode_r_text).text)
                        }
                        // toInt parses either the typed number or the label's copy of the bar
                        // value; setting progress goes through onProgressChanged, which refreshes
                        // the label and preview and sends the color, and SeekBar clamps values
                        // outside its range.
                        requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_r_bar).progress =  requireView().findViewById<EditText>(R.id.editTextRGB).text.toString().toInt()
                    }
                    else if (requireView().findViewById<TextView>(R.id.textViewRGB).text == "G"){
                        if (requireView().findViewById<EditText>(R.id.editTextRGB).text == null || requireView().findViewById<EditText>(R.id.editTextRGB).text.isEmpty() || (requireView().findViewById<EditText>(R.id.editTextRGB).text.toString().toIntOrNull() ?: Int.MAX_VALUE) > 255){
                            requireView().findViewById<EditText>(R.id.editTextRGB).setText(requireView().findViewById<TextView>(R.id.fragment_rgb_mode_g_text).text)
                        }
                        requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_g_bar).progress =  requireView().findViewById<EditText>(R.id.editTextRGB).text.toString().toInt()
                    }
                    else if (requireView().findViewById<TextView>(R.id.textViewRGB).text == "B"){
                        if (requireView().findViewById<EditText>(R.id.editTextRGB).text == null || requireView().findViewById<EditText>(R.id.editTextRGB).text.isEmpty() || (requireView().findViewById<EditText>(R.id.editTextRGB).text.toString().toIntOrNull() ?: Int.MAX_VALUE) > 255){
                            requireView().findViewById<EditText>(R.id.editTextRGB).setText(requireView().findViewById<TextView>(R.id.fragment_rgb_mode_b_text).text)
                        }
                        requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_b_bar).progress =  requireView().findViewById<EditText>(R.id.editTextRGB).text.toString().toInt()
                    }
                    // Undoes onClick's layout change: hides the entry row and shows the three bar
                    // rows again.
                    requireView().findViewById<LinearLayout>(R.id.LLRGB).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.LLR).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.LLG).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.LLB).visibility = View.VISIBLE
                    hideKeyboard(requireView().findViewById<EditText>(R.id.editTextRGB))
                    return true
                }
                return false
            }
        })

        // load saved values
        val setting = mActivity.config.getSettingByFragmentTag(Config.FRAG_RGB)
        // Missing fields default to 0, so a first visit starts at black; each assignment below
        // that changes a bar's progress runs onProgressChanged, because the listeners are already
        // attached.
        val r = setting.optInt(Config.FIELD_I_R, 0)
        val g = setting.optInt(Config.FIELD_I_G, 0)
        val b = setting.optInt(Config.FIELD_I_B, 0)
        requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_r_bar).progress = r
        requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_g_bar).progress = g
        requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_b_bar).progress = b
    }

    /**
     * Builds a fresh JSONObject holding only the three levels, replaces the FRAG_RGB setting with
     * it and saves the config, which is what onResume reads on the next visit.
     */
    override fun onPause() {
        super.onPause()
        // save states
        val setting = JSONObject()
        setting.put(Config.FIELD_I_R, requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_r_bar).progress)
        setting.put(Config.FIELD_I_G, requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_g_bar).progress)
        setting.put(Config.FIELD_I_B, requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_b_bar).progress)

        mActivity.config.putSettingByFragmentTag(Config.FRAG_RGB, setting)
        mActivity.config.save()
    }

    /**
     * fromUser is ignored, so changes from the entry row and from onResume are sent too.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only the label of the bar that changed is updated, but the color below is rebuilt from
        // all three bars, not from the progress argument alone.
        if (seekBar == requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_r_bar))
            requireView().findViewById<TextView>(R.id.fragment_rgb_mode_r_text).text = progress.toString()
        else if (seekBar == requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_g_bar))
            requireView().findViewById<TextView>(R.id.fragment_rgb_mode_g_text).text = progress.toString()
        else if (seekBar == requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_b_bar))
            requireView().findViewById<TextView>(R.id.fragment_rgb_mode_b_text).text = progress.toString()

        val r = requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_r_bar).progress
        val g = requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_g_bar).progress
        val b = requireView().findViewById<SeekBar>(R.id.fragment_rgb_mode_b_bar).progress

        // Color.rgb packs the three levels into one ARGB int with full alpha.
        val color = Color.rgb(r, g, b)
        // PorterDuff ADD sums the filter color with the image's own pixels to form the preview.
        requireView().findViewById<ImageView>(R.id.fragment_rgb_mode_color).setColorFilter(color, PorterDuff.Mode.ADD)
        // In group control the levels are stored as floats under "RGB" through writeToHashMap;
        // otherwise the packet goes into cmdBytes. toByte keeps the low eight bits, so 200 becomes
        // -56, the same bit pattern 0xC8.
        if (mActivity.bleController.isGroupControl) {
            writeToHashMap("RGB", floatArrayOf(r.toFloat(), g.toFloat(), b.toFloat()))
        } else {
            mActivity.bleController.cmdBytes = BLEPacket.cmdModeRgb(r.toByte(), g.toByte(), b.toByte())
        }
        val xy = FloatArray(2)
        // xy is passed as the output array and read after the call.
        mActivity.convertRgbToXy(intArrayOf(r, g, b), xy)
        // round to three decimals
        xy[0] = Math.rint((xy[0] * 1000f).toDouble()).toFloat() / 1000f
        // Example: 0.31274 * 1000 = 312.74, rint gives 313, divided by 1000 gives 0.313; rint
        // rounds halves to even, so 312.5 gives 312.
        xy[1] = Math.rint((xy[1] * 1000f).toDouble()).toFloat() / 1000f
        // String.format uses the default locale, so the decimal separator can be a comma.
        requireView().findViewById<AppCompatEditText>(R.id.fragment_rgb_mode_x_text).setText(String.format("%.3f", xy[0]))
        requireView().findViewById<AppCompatEditText>(R.id.fragment_rgb_mode_y_text).setText(String.format("%.3f", xy[1]))
    }

    /**
     * All work happens in onProgressChanged, so the touch start and stop callbacks do nothing.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
    /**
     * Listens only on the three labels: the tapped one writes its letter to textViewRGB for the
     * Done handler and pre-fills the field with its current value, then the entry row replaces the
     * bar rows.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<TextView>(R.id.fragment_rgb_mode_r_text)){
            requireView().findViewById<TextView>(R.id.textViewRGB).text = "R"
            requireView().findViewById<EditText>(R.id.editTextRGB).setText(requireView().findViewById<TextView>(R.id.fragment_rgb_mode_r_text).text)
        }
        else if (v == requireView().findViewById<TextView>(R.id.fragment_rgb_mode_g_text)){
            requireView().findViewById<TextView>(R.id.textViewRGB).text = "G"
            requireView().findViewById<EditText>(R.id.editTextRGB).setText(requireView().findViewById<TextView>(R.id.fragment_rgb_mode_g_text).text)
        }
        else if (v == requireView().findViewById<TextView>(R.id.fragment_rgb_mode_b_text)){
            requireView().findViewById<TextView>(R.id.textViewRGB).text = "B"
            requireView().findViewById<EditText>(R.id.editTextRGB).setText(requireView().findViewById<TextView>(R.id.fragment_rgb_mode_b_text).text)
        }
        requireView().findViewById<LinearLayout>(R.id.LLRGB).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.LLR).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.LLG).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.LLB).visibility = View.GONE
    }
}
