/*
 * Edits one stored script element. On resume it finds the element picked by the selEffect and
 * selType indexes inside the script manager settings JSON. It shows that element's color mode in a
 * spinner and its parameters, intensity and duration in tappable text views. The first spinner
 * callback after a resume fills the views from the stored content, and later mode changes reset
 * them to per-mode defaults. Tapping a value opens an input dialog whose range depends on the
 * field and, for the first two parameters, on the current mode. On pause the view texts and mode
 * position are written back into the same JSON tree and the settings are saved.
 */
package com.telroto.rd.desal.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.telroto.rd.desal.R
import com.telroto.rd.desal.util.Config
import com.telroto.rd.desal.util.EditTextAlert

import org.json.JSONArray
import org.json.JSONObject

/**
 * The fragment is its own spinner and click listener, so onItemSelected and onClick serve the mode
 * spinner and all five value views wired up in onResume.
 */
class ScriptElementEditorFragment : BaseFragment(), AdapterView.OnItemSelectedListener, View.OnClickListener {
  /**
   * Ordinals 0 to 3 double as spinner positions and as the stored SCRIPT_TYPE_I value, so they
   * must stay in the same order as colorModeSeries. Reordering them would load and save elements
   * under the wrong mode.
   */
  enum class colorMode {
    RGB,
    CCT,
    CIE1931,
    HSI}

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_script_element_editor, container, false)
  }

  // The first spinner selection loads the saved element; later ones reset to defaults
  var firstSelectSpinner = true
  /**
   * Whole script manager settings object. The three fields below are nested inside it and are
   * edited in place, so onPause can save json as one unit. All four are lateinit and are set only
   * in onResume.
   */
  lateinit var json : JSONObject
  /**
   * Element array of the selected script item, indexed by selType.
   */
  lateinit var jsonSelItem_A: JSONArray
  lateinit var jsonSelType_O: JSONObject
  lateinit var jsonSelTypeContent_O: JSONObject
  /**
   * Spinner labels, whose index order must match the colorMode ordinals.
   */
  lateinit var colorModeSeries: Array<String>

  override fun onResume() {
    super.onResume()
    mActivity.supportActionBar?.setTitle(R.string.script_element_editor)
    colorModeSeries = arrayOf("RGB", "CCT", "CIE1931", "HSI")
    val adapter = ArrayAdapter<String>(mActivity,
        R.layout.fragment_script_element_editor_spinner_item, colorModeSeries)
    requireView().findViewById<Spinner>(R.id.fragment_script_element_editor_color_mode_spinner).adapter = adapter
    requireView().findViewById<Spinner>(R.id.fragment_script_element_editor_color_mode_spinner).onItemSelectedListener = this
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_duration_text).setOnClickListener(this)
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_intensity_text).setOnClickListener(this)
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter1_text).setOnClickListener(this)
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter2_text).setOnClickListener(this)
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter3_text).setOnClickListener(this)
    // Both keys must be present in scriptHashMap and hold numbers: a missing key throws at !! and
    // any other type fails the cast. A stored 2.0 becomes index 2 through toInt.
    val selItem = (mActivity.bleController.scriptHashMap["selEffect"]!! as Number).toInt()
    val selType = (mActivity.bleController.scriptHashMap["selType"]!! as Number).toInt()
    json = mActivity.config.getSettingByFragmentTag(Config.FRAG_SCRIPT_MANAGER)
    Log.e(javaClass.simpleName, "selItem = $selItem")
    // Path is settings → SCRIPT_ITEM_A[selItem] → SCRIPT_ELEMENT_A[selType] → SCRIPT_CONTENT_O.
    // For example, selItem 1 and selType 3 pick the fourth element of the second item. An
    // out-of-range index or a missing key throws JSONException here.
    jsonSelItem_A = json.getJSONArray(Config.SCRIPT_ITEM_A).getJSONObject(selItem).getJSONArray(Config.SCRIPT_ELEMENT_A)
    jsonSelType_O = jsonSelItem_A.getJSONObject(selType)
    jsonSelTypeContent_O = jsonSelType_O.getJSONObject(Config.SCRIPT_CONTENT_O)

    // Selecting the stored mode fires onItemSelected. While firstSelectSpinner is still true, that
    // call loads the saved values through parser instead of resetting them; every resume loads.
    firstSelectSpinner = true
    // The stored type int becomes the spinner row, so 1 shows CCT and 2 shows CIE1931.
    requireView().findViewById<Spinner>(R.id.fragment_script_element_editor_color_mode_spinner).setSelection(jsonSelType_O.getInt(Config.SCRIPT_TYPE_I))
  }

  /**
   * This runs for the programmatic selection made in onResume as well as for user changes, and the
   * flag tells the two apart. The flag is cleared only after parser has filled the views.
   */
  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    if(firstSelectSpinner) {
      parser(position)
      firstSelectSpinner = false
    }
    else {
      setDefault(position)
    }
  }

  override fun onNothingSelected(parent: AdapterView<*>) {
  }

  /**
   * Views are compared by reference against fresh lookups. Each branch passes EditTextAlert the
   * value view, its label view, a lower and upper bound and a hint string. The integer dialog is
   * used everywhere except CIE x/y and CCT GM, which take fractions.
   */
  override fun onClick(v: View?) {
    if(v == requireView().findViewById<TextView>(R.id.fragment_script_element_editor_duration_text)) {
      EditTextAlert.showEditTextAlert_int(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_duration_text), requireView().findViewById(R.id.fragment_script_element_editor_duration_lbl), 0F, 65535F, "0 ~ 65535 ms")
    }
    else if(v == requireView().findViewById<TextView>(R.id.fragment_script_element_editor_intensity_text)) {
      EditTextAlert.showEditTextAlert_int(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_intensity_text), requireView().findViewById(R.id.fragment_script_element_editor_intensity_lbl), 0F, 100F, "0 ~ 100")
    }
    else if(v == requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter1_text)) {
      // The meaning of parameter 1 follows the mode selected at tap time, so changing the mode
      // changes the allowed range: RGB R 0–255, CCT 2800–10000, CIE x 0–0.8, HSI H 0–360.
      val position = requireView().findViewById<Spinner>(R.id.fragment_script_element_editor_color_mode_spinner).selectedItemPosition
      when(position) {
        colorMode.RGB.ordinal -> {
          //R
          EditTextAlert.showEditTextAlert_int(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_parameter1_text), requireView().findViewById(R.id.fragment_script_element_editor_text1), 0F, 0xFF.toFloat(), "0 ~ 255")
        }
        colorMode.CCT.ordinal -> {
          //CCT
          EditTextAlert.showEditTextAlert_int(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_parameter1_text), requireView().findViewById(R.id.fragment_script_element_editor_text1), 2800F, 10000F, "2800 ~ 10000")
        }
        colorMode.CIE1931.ordinal -> {
          //x
          EditTextAlert.showEditTextAlert_float(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_parameter1_text), requireView().findViewById(R.id.fragment_script_element_editor_text1), 0F, 0.8F, "0 ~ 0.8")
        }
        colorMode.HSI.ordinal -> {
          //H
          EditTextAlert.showEditTextAlert_int(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_parameter1_text), requireView().findViewById(R.id.fragment_script_element_editor_text1), 0F, 360F, "0 ~ 360")
        }
      }
    }
    else if(v == requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter2_text)) {
      // Parameter 2 follows the same rule: G 0–255, GM −1.0 to 1.0, y 0–0.8, S 0–100.
      val position = requireView().findViewById<Spinner>(R.id.fragment_script_element_editor_color_mode_spinner).selectedItemPosition
      when(position) {
        colorMode.RGB.ordinal -> {
          //G
          EditTextAlert.showEditTextAlert_int(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_parameter2_text), requireView().findViewById(R.id.fragment_script_element_editor_text2), 0F, 0xFF.toFloat(), "0 ~ 255")
        }
        colorMode.CCT.ordinal -> {
          //GM
          EditTextAlert.showEditTextAlert_float(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_parameter2_text), requireView().findViewById(R.id.fragment_script_element_editor_text2), -1F, 1F, "-1.0 ~ 1.0")
        }
        colorMode.CIE1931.ordinal -> {
          //y
          EditTextAlert.showEditTextAlert_float(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_parameter2_text), requireView().findViewById(R.id.fragment_script_element_editor_text2), 0F, 0.8F, "0 ~ 0.8")
        }
        colorMode.HSI.ordinal -> {
          //S
          EditTextAlert.showEditTextAlert_int(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_parameter2_text), requireView().findViewById(R.id.fragment_script_element_editor_text2), 0F, 100F, "0 ~ 100")
        }
      }
    }
    else if(v == requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter3_text)) {
      // The third row is made visible only in RGB mode, so this 0–255 range serves that mode
      // alone.
      EditTextAlert.showEditTextAlert_int(mActivity, requireView().findViewById(R.id.fragment_script_element_editor_parameter3_text), requireView().findViewById(R.id.fragment_script_element_editor_text3), 0F, 0xFF.toFloat(), "0 ~ 255")
    }
  }

  /**
   * Defaults for every mode are parameter1 = 0, parameter2 = 0, intensity 100 and duration 500 ms.
   * The mode branches below adjust labels and overrides (CCT starts at its lowest, 2800).
   */
  private fun setDefault(position: Int) {
    // Generic values are written first and the branches below overwrite some of them. This order
    // is what lets CCT and CIE1931 replace parameter1 and parameter2.
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter1_text).text = "0"
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter2_text).text = "0"
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_intensity_text).text = "100"
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_duration_text).text = "500"
    // Only RGB makes row 3 VISIBLE. The other modes use INVISIBLE, which hides the row but keeps
    // its space, and they leave parameter3 text untouched. For example, switching from RGB to
    // CIE1931 gives x 0.3, y 0.3, intensity 100 and duration 500.
    if(position == colorMode.RGB.ordinal) {
      //RGB
      requireView().findViewById<LinearLayout>(R.id.fragment_script_element_editor_LinearLayout3).visibility = View.VISIBLE
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text1).text = "R"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text2).text = "G"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter3_text).text = "0"
    }
    else if(position == colorMode.CCT.ordinal) {
      //CCT
      requireView().findViewById<LinearLayout>(R.id.fragment_script_element_editor_LinearLayout3).visibility = View.INVISIBLE
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text1).text = "CCT"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text2).text = "GM"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter1_text).text = "2800"
    }
    else if(position == colorMode.CIE1931.ordinal) {
      //CIE
      requireView().findViewById<LinearLayout>(R.id.fragment_script_element_editor_LinearLayout3).visibility = View.INVISIBLE
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text1).text = "x"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text2).text = "y"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter1_text).text = "0.3"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter2_text).text = "0.3"
    }
    else if(position == colorMode.HSI.ordinal) {
      //HSI
      requireView().findViewById<LinearLayout>(R.id.fragment_script_element_editor_LinearLayout3).visibility = View.INVISIBLE
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text1).text = "H"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text2).text = "S"
    }
  }

  private fun parser(position: Int) {
    // getString throws JSONException if a key is absent, and a number stored there is shown as its
    // string form, e.g. 2800 shows as "2800".
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter1_text).text = jsonSelTypeContent_O.getString(Config.SCRIPT_CONTENT_PARAMETER1)
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter2_text).text = jsonSelTypeContent_O.getString(Config.SCRIPT_CONTENT_PARAMETER2)
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_intensity_text).text = jsonSelTypeContent_O.getString(Config.SCRIPT_CONTENT_INTENSITY)
    requireView().findViewById<TextView>(R.id.fragment_script_element_editor_duration_text).text = jsonSelTypeContent_O.getString(Config.SCRIPT_CONTENT_DURATION)
    // Labels and row visibility match setDefault for each mode. Only the stored values differ.
    if(position == colorMode.RGB.ordinal) {
      //RGB
      requireView().findViewById<LinearLayout>(R.id.fragment_script_element_editor_LinearLayout3).visibility = View.VISIBLE
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text1).text = "R"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text2).text = "G"
      // parameter3 is read only for RGB, so elements saved in other modes may lack that key
      // without breaking the load.
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter3_text).text = jsonSelTypeContent_O.getString(Config.SCRIPT_CONTENT_PARAMETER3)
    }
    else if(position == colorMode.CCT.ordinal) {
      //CCT
      requireView().findViewById<LinearLayout>(R.id.fragment_script_element_editor_LinearLayout3).visibility = View.INVISIBLE
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text1).text = "CCT"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text2).text = "GM"
    }
    else if(position == colorMode.CIE1931.ordinal) {
      //CIE
      requireView().findViewById<LinearLayout>(R.id.fragment_script_element_editor_LinearLayout3).visibility = View.INVISIBLE
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text1).text = "x"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text2).text = "y"
    }
    else if(position == colorMode.HSI.ordinal) {
      //HSI
      requireView().findViewById<LinearLayout>(R.id.fragment_script_element_editor_LinearLayout3).visibility = View.INVISIBLE
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text1).text = "H"
      requireView().findViewById<TextView>(R.id.fragment_script_element_editor_text2).text = "S"
    }
  }

  override fun onPause() {
    super.onPause()
    // These indexes must still equal the ones read in onResume, because jsonSelType_O and
    // jsonSelItem_A were taken from them. The lateinit fields also require that onResume ran
    // first.
    val selItem = (mActivity.bleController.scriptHashMap["selEffect"]!! as Number).toInt()
    val selType = (mActivity.bleController.scriptHashMap["selType"]!! as Number).toInt()
    val scriptArray: JSONArray = json.getJSONArray(Config.SCRIPT_ITEM_A)
    // The mode is saved as the spinner position, which onResume reads back with getInt and matches
    // to the colorMode ordinals.
    jsonSelType_O.put(Config.SCRIPT_TYPE_I, requireView().findViewById<Spinner>(R.id.fragment_script_element_editor_color_mode_spinner).selectedItemPosition)
    // Each value is stored as the view's current text, which parser later reads back with
    // getString.
    jsonSelTypeContent_O.put(Config.SCRIPT_CONTENT_PARAMETER1, requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter1_text).text)
    jsonSelTypeContent_O.put(Config.SCRIPT_CONTENT_PARAMETER2, requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter2_text).text)
    // parameter3 is written only in RGB mode. In other modes the element keeps whatever parameter3
    // was saved before.
    if(requireView().findViewById<Spinner>(R.id.fragment_script_element_editor_color_mode_spinner).selectedItemPosition == colorMode.RGB.ordinal) {
      jsonSelTypeContent_O.put(Config.SCRIPT_CONTENT_PARAMETER3, requireView().findViewById<TextView>(R.id.fragment_script_element_editor_parameter3_text).text)
    }
    jsonSelTypeContent_O.put(Config.SCRIPT_CONTENT_INTENSITY, requireView().findViewById<TextView>(R.id.fragment_script_element_editor_intensity_text).text)
    jsonSelTypeContent_O.put(Config.SCRIPT_CONTENT_DURATION, requireView().findViewById<TextView>(R.id.fragment_script_element_editor_duration_text).text)

    // org.json getters return the contained objects, so these puts reattach the same objects at
    // their original key and index. The edits above are already part of json through those
    // references.
    jsonSelType_O.put(Config.SCRIPT_CONTENT_O, jsonSelTypeContent_O)
    jsonSelItem_A.put(selType, jsonSelType_O)
    // Only index selItem is touched, so the loop acts like a direct access to that item and does
    // nothing if selItem is out of range.
    for(i in 0 until scriptArray.length()) {
      if(i == selItem) {
        scriptArray.getJSONObject(i).put(Config.SCRIPT_ELEMENT_A, jsonSelItem_A)
      }
    }

    json.put(Config.SCRIPT_ITEM_A, scriptArray)
    // The updated tree is handed back under the script manager tag before save is called, so the
    // save sees the edited element.
    mActivity.config.putSettingByFragmentTag(Config.FRAG_SCRIPT_MANAGER, json)

    mActivity.config.save()
  }
}
