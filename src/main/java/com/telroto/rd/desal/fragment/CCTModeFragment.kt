/*
 * Sets a white light by colour temperature (CCT), green-magenta shift (GM) and intensity (ISI)
 * using three seek bars, each with a tappable label. Every bar change runs onProgressChanged. It
 * rebuilds all three values from the bars, refreshes the moved bar's label and the x/y fields,
 * then either stores the values for group control or gives a BLE packet to the activity's
 * controller. Tapping a label swaps the bar rows for one edit row. Pressing Done there checks the
 * text and moves the matching bar, which reports back through onProgressChanged when the value
 * differs. onResume loads the last values from the config under FRAG_WHITE, and onPause writes
 * them back from the labels and _gm.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.telroto.ios.ui.AlertView
import com.telroto.rd.desal.MainActivity
import com.telroto.rd.desal.R
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.util.Config

import org.json.JSONObject

import kotlin.math.abs

class CCTModeFragment : BaseFragment(), SeekBar.OnSeekBarChangeListener, MainActivity.OnSaveMenuClickListener,
        View.OnClickListener{

    /**
     * Last GM value in steps of 0.01, from (progress - 100) / 100. Only the GM branch of
     * onProgressChanged writes it, and onPause saves it.
     */
    var _gm : Float = 0.0f

    /**
     * Opens the shared edit row for the tapped label. textViewCCT records which value is being
     * edited, and the Done handler in onResume branches on that exact text, so the strings "CCT",
     * "GM" and "ISI" must match in both places. GM gets a signed decimal keyboard because its
     * label can show values like -0.25; the other two take unsigned integers.
     */
    override fun onClick(v: View?) {
        if(v == requireView().findViewById<TextView>(R.id.fragment_cct_mode_cct_text)){
            requireView().findViewById<TextView>(R.id.textViewCCT).text = "CCT"
            requireView().findViewById<EditText>(R.id.editTextCCT).setText(requireView().findViewById<TextView>(R.id.fragment_cct_mode_cct_text).text)
            requireView().findViewById<EditText>(R.id.editTextCCT).inputType = InputType.TYPE_CLASS_NUMBER
        }else if(v == requireView().findViewById<TextView>(R.id.fragment_cct_mode_gm_text)){
            requireView().findViewById<TextView>(R.id.textViewCCT).text = "GM"
            requireView().findViewById<EditText>(R.id.editTextCCT).setText(requireView().findViewById<TextView>(R.id.fragment_cct_mode_gm_text).text)
            requireView().findViewById<EditText>(R.id.editTextCCT).inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        }else if(v == requireView().findViewById<TextView>(R.id.fragment_cct_mode_isi_text)){
            requireView().findViewById<TextView>(R.id.textViewCCT).text = "ISI"
            requireView().findViewById<EditText>(R.id.editTextCCT).setText(requireView().findViewById<TextView>(R.id.fragment_cct_mode_isi_text).text)
            requireView().findViewById<EditText>(R.id.editTextCCT).inputType = InputType.TYPE_CLASS_NUMBER
        }
        // The edit row replaces the three bar rows until Done is pressed, and the Done handler
        // reverses this.
        requireView().findViewById<LinearLayout>(R.id.LLCCT).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.LLcct).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.LLgm).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.LLisi).visibility = View.GONE
    }

    init {  isBarBleVisible = true
        isBarSaveVisible = true }


    /**
     * Builds a multi-line summary of x, y, CCT, GM and brightness as shown on screen, used as the
     * save dialog's message. It reads views, so the fragment's view must exist or requireView
     * throws.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(resources.getString(R.string.lobby_mode_cct)).append('\n')
        sb.append("\tx: ").append(requireView().findViewById<AppCompatEditText>(R.id.fragment_cct_mode_x_text).text).append(", ")
        sb.append("y: ").append(requireView().findViewById<AppCompatEditText>(R.id.fragment_cct_mode_y_text).text).append('\n')
        sb.append("\tCCT: ").append(requireView().findViewById<TextView>(R.id.fragment_cct_mode_cct_text).text).append('\n')
        sb.append("\tGM: ").append(requireView().findViewById<TextView>(R.id.fragment_cct_mode_gm_text).text).append('\n')
        sb.append('\t').append(resources.getString(R.string.brightness)).append(": ")
                .append(requireView().findViewById<TextView>(R.id.fragment_cct_mode_isi_text).text)
        return sb.toString()
    }

    /**
     * Shows the summary in a dialog with a centred text field. The OK button only dismisses the
     * dialog.
     */
    override fun saveConfig() {
        Log.e(javaClass.simpleName, "saveConfig")


        val alertView = AlertView(activity)
        alertView.setTitle(resources.getString(R.string.action_save_config)).setMessage(toString())
        val editText = EditText(activity)
        editText.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        editText.gravity = Gravity.CENTER
        alertView.setCustomView(editText)
        alertView.setNeutralButton("OK") { _ -> alertView.dismiss() }.show()

    }

    /**
     * Only logs; the stored values are read in onResume.
     */
    override fun loadConfig() {
        Log.e(javaClass.simpleName, "loadConfig")
    }

    /**
     * fromUser is ignored, so values set in code (from the edit row or in onResume) reach the
     * device the same way as drags.
     */
    override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {

        // CCT is progress + 2800, so the 2800..10000 range the edit row accepts is progress
        // 0..7200. GM maps progress 100 to 0. ISI is the progress itself.
        val cct = requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_cct_bar).progress + 2800
        val gm = (requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_gm_bar).progress - 100) / 100f // -1 ~ 1
        val isi = requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_isi_bar).progress

        // Only the moved bar's label is refreshed. The identity check against a fresh findViewById
        // works because each lookup returns the same view instance.
        if (seekBar === requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_cct_bar)) {
            requireView().findViewById<TextView>(R.id.fragment_cct_mode_cct_text).text = "$cct"
        } else if (seekBar === requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_gm_bar)) {
            requireView().findViewById<TextView>(R.id.fragment_cct_mode_gm_text).text = String.format("%.02f", gm)
            _gm = gm
        } else if (seekBar === requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_isi_bar)) {
            requireView().findViewById<TextView>(R.id.fragment_cct_mode_isi_text).text = "$isi"
        }

        val xy = FloatArray(2)
        // GM is passed as a char code, (1.005 + gm) * 100 + 28 truncated: gm -1 gives 28, 0 gives
        // 128, 1 gives 228. The extra 0.005 keeps float error from losing a step. For gm -0.07 the
        // sum is 121.5, giving 121 instead of a possible 120.
        mActivity.convertCctToXy(cct.toFloat(),
                ((1.005f + gm) * 100 + 28).toInt().toChar(), xy)

        // Rounds to three decimals before display, e.g. 0.31274 becomes 313 / 1000 = 0.313.
        xy[0] = Math.round(xy[0] * 1000) / 1000.0f
        xy[1] = Math.round(xy[1] * 1000) / 1000.0f

        requireView().findViewById<AppCompatEditText>(R.id.fragment_cct_mode_x_text).setText(String.format("%.3f", xy[0]))
        requireView().findViewById<AppCompatEditText>(R.id.fragment_cct_mode_y_text).setText(String.format("%.3f", xy[1]))


        // In group control the values go into the map under key CCT as [cct, gm, isi]. Otherwise a
        // packet is built at once and set as the controller's cmdBytes.
        if (mActivity.bleController.isGroupControl) {
            writeToHashMap("CCT", floatArrayOf(cct.toFloat(), gm, isi.toFloat()))
        } else {
            val packet = BLEPacket.cmdModeCCTemp(cct, gm, isi.toByte())

            mActivity.bleController.cmdBytes = packet
        }
    }

    /**
     * Required by the listener interface; all the work happens in onProgressChanged as each step
     * is reported.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * attachToRoot is false because the fragment manager adds the view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cct_mode, container, false)
    }

    override fun onResume() {
        super.onResume()

        mActivity.supportActionBar?.setTitle(R.string.lobby_mode_cct)
        mActivity.supportActionBar?.setSubtitle(R.string.lobby_group1)


        // Listeners are attached before the bars are set below, so those assignments run
        // onProgressChanged whenever they change a bar.
        requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_cct_bar).setOnSeekBarChangeListener(this)
        requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_gm_bar).setOnSeekBarChangeListener(this)
        requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_isi_bar).setOnSeekBarChangeListener(this)

        requireView().findViewById<TextView>(R.id.fragment_cct_mode_cct_text).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.fragment_cct_mode_gm_text).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.fragment_cct_mode_isi_text).setOnClickListener(this)

        // Only the Done action is handled; other actions return false so default handling goes on.
        // Each branch falls back to the label text when the input fails its check, then parses the
        // field without a guard, so the label text must always parse.
        requireView().findViewById<EditText>(R.id.editTextCCT).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(requireView().findViewById<TextView>(R.id.textViewCCT).text== "CCT") {
                        // Empty, unreadable or out-of-range input is replaced by the current label
                        // value before it is parsed below. Only 2800..10000 is kept.
                        if(requireView().findViewById<EditText>(R.id.editTextCCT).text!=null&&requireView().findViewById<EditText>(R.id.editTextCCT).text.length!=0&& requireView().findViewById<EditText>(R.id.editTextCCT).text.toString().toIntOrNull() in 2800..10000) {

                        }else{
                            requireView().findViewById<EditText>(R.id.editTextCCT).setText(requireView().findViewById<TextView>(R.id.fragment_cct_mode_cct_text).text)
                        }

                        // For example, 6500 gives progress 3700.
                        requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_cct_bar).progress = requireView().findViewById<EditText>(R.id.editTextCCT).text.toString().toInt()-2800
                    }else if(requireView().findViewById<TextView>(R.id.textViewCCT).text== "GM"){
                        // Keeps only numbers with magnitude at most 1. The label is written in the
                        // device locale, so a comma decimal mark is read as a point.
                        if(requireView().findViewById<EditText>(R.id.editTextCCT).text!=null&&requireView().findViewById<EditText>(R.id.editTextCCT).text.length!=0&& requireView().findViewById<EditText>(R.id.editTextCCT).text.toString().replace(',', '.').toFloatOrNull()?.let { !(abs(it)>1.0) } == true) {

                        }else{
                            requireView().findViewById<EditText>(R.id.editTextCCT).setText(requireView().findViewById<TextView>(R.id.fragment_cct_mode_gm_text).text)
                        }
                        // For example, "0.25" gives progress 125 and "-0.5" gives 50. toInt
                        // truncates toward zero.
                        requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_gm_bar).progress = (requireView().findViewById<EditText>(R.id.editTextCCT).text.toString().replace(',', '.').toFloat()*100+100).toInt()
                    }else if(requireView().findViewById<TextView>(R.id.textViewCCT).text== "ISI"){
                        // Text that is not an integer becomes Int.MAX_VALUE and fails the check,
                        // as does anything above 100.
                        if(requireView().findViewById<EditText>(R.id.editTextCCT).text!=null&&requireView().findViewById<EditText>(R.id.editTextCCT).text.length!=0&& (requireView().findViewById<EditText>(R.id.editTextCCT).text.toString().toIntOrNull() ?: Int.MAX_VALUE)<=100) {

                        }else{
                            requireView().findViewById<EditText>(R.id.editTextCCT).setText(requireView().findViewById<TextView>(R.id.fragment_cct_mode_isi_text).text)
                        }
                        requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_isi_bar).progress = requireView().findViewById<EditText>(R.id.editTextCCT).text.toString().toInt()
                    }
                    // Restores the bar rows and hides the keyboard. Returning true marks the
                    // action as handled.
                    requireView().findViewById<LinearLayout>(R.id.LLCCT).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.LLcct).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.LLgm).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.LLisi).visibility = View.VISIBLE
                    hideKeyboard(requireView().findViewById<EditText>(R.id.editTextCCT))
                    return true
                }
                return false
            }
        })

        // Reads what onPause stored under the same tag. A missing field defaults to 2800 CCT, 0 GM
        // or 0 intensity.
        val whiteSettings = mActivity.config.getSettingByFragmentTag(Config.FRAG_WHITE)

        val cct = whiteSettings.optInt(Config.FIELD_I_CCT, 2800)
        // The 0.005 offset protects the truncating conversion below. A stored 0.069999 gives
        // 107.4999, so progress 107, where without it 106.9999 would give 106.
        val gm = 0.005 + whiteSettings.optDouble(Config.FIELD_F_GM, 0.0)
        val isi = whiteSettings.optInt(Config.FIELD_I_ISI, 0)

        requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_cct_bar).progress = cct - 2800
        requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_gm_bar).progress = (gm * 100 + 100).toInt()
        requireView().findViewById<SeekBar>(R.id.fragment_cct_mode_isi_bar).progress = isi

        // Registers for the activity's save menu so saveConfig runs from it. This is set again on
        // each resume.
        mActivity.saveMenuClickListener = this
    }

    /**
     * Builds the saved object from the labels, which onProgressChanged fills with plain integers
     * for CCT and ISI, plus _gm. It replaces the FRAG_WHITE entry and then calls config.save().
     */
    override fun onPause() {
        super.onPause()

        val jo = JSONObject()
        jo.put(Config.FIELD_I_CCT, requireView().findViewById<TextView>(R.id.fragment_cct_mode_cct_text).text.toString().toInt())
        jo.put(Config.FIELD_F_GM, _gm)
        jo.put(Config.FIELD_I_ISI, requireView().findViewById<TextView>(R.id.fragment_cct_mode_isi_text).text.toString().toInt())

        mActivity.config.putSettingByFragmentTag(Config.FRAG_WHITE, jo)
        mActivity.config.save()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

}
