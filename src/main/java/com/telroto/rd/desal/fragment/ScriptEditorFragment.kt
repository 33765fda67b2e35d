/*
 * Edits the name and the colour steps of one stored lighting script, held as JSON in the app's
 * settings for the script manager. On resume it loads those settings and reads the selected script
 * index from the BLE controller's shared map under "selEffect". It then fills the name field and a
 * list with one numbered line per step. Adding appends a default RGB step, a long press removes a
 * step, and a tap records the step position and opens the element editor. On pause the name is
 * checked, written back, and the whole settings object is saved.
 */
package com.telroto.rd.desal.fragment

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import com.telroto.rd.desal.R
import com.telroto.rd.desal.util.Config
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ScriptEditorFragment : BaseFragment() {

    /**
     * Whole script-manager settings object, assigned in onResume; onPause writes it back, so it
     * must be loaded first.
     */
    lateinit var json: JSONObject
    /**
     * Step array of the selected script, fetched from json by reference, so adding to or removing
     * from it changes json itself.
     */
    lateinit var jsonSelItem_A: JSONArray
    /**
     * Index into the SCRIPT_ITEM_A array, set by parser and reused by filterText and onPause.
     */
    private var selItem = 0

    /**
     * Ordinals are what get stored in SCRIPT_TYPE_I (RGB=0, CCT=1, CIE1931=2, HSI=3), so
     * reordering these constants changes how saved steps are read.
     */
    enum class colorMode {
        RGB, CCT, CIE1931, HSI
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_script_editor, container, false)
    }

    override fun onResume() {
        super.onResume()

        mActivity.supportActionBar?.setTitle(R.string.script_editor)
        // A new adapter each resume, shared by the add and long-press listeners below.
        val adapter = ArrayAdapter<String>(this.context, android.R.layout.simple_list_item_1)

        // load script
        json = mActivity.config.getSettingByFragmentTag(Config.FRAG_SCRIPT_MANAGER)
        // set text and list
        parser(adapter)

        // add button
        val fab = view!!.findViewById<FloatingActionButton>(R.id.fragment_script_editor_fab)
        fab.setOnClickListener {
            // One-based, two-digit step number; with 3 steps listed this gives "04".
            val newLine = String.format("%02d", adapter.count + 1)
            // Same text that parserElement builds for the default object added below, so the list
            // matches the JSON without a rebuild.
            adapter.add("$newLine. RGB -> R:0 G:0 B:0 I:100 T:500")
            view!!.findViewById<ListView>(R.id.fragment_script_editor_list).adapter = adapter

            val jsonObject = JSONObject()
            jsonObject.put(Config.SCRIPT_TYPE_I, colorMode.RGB.ordinal)
            jsonObject.put(Config.SCRIPT_CONTENT_O, JSONObject().apply {
                put(Config.SCRIPT_CONTENT_PARAMETER1, "0")
                put(Config.SCRIPT_CONTENT_PARAMETER2, "0")
                put(Config.SCRIPT_CONTENT_PARAMETER3, "0")
                put(Config.SCRIPT_CONTENT_INTENSITY, "100")
                put(Config.SCRIPT_CONTENT_DURATION, "500")
            })
            // Lands in json through the shared array and is saved in onPause.
            jsonSelItem_A.put(jsonObject)
        }

        // item click
        view!!.findViewById<ListView>(R.id.fragment_script_editor_list).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val hashMap = mActivity.bleController.scriptHashMap
                // Stores the tapped step index in the controller's shared map before switching
                // screens.
                hashMap["selType"] = position

                mActivity.displayView(ScriptElementEditorFragment(),
                        resources.getString(R.string.script_element_editor))
            }
        })

        // long item click
        view!!.findViewById<ListView>(R.id.fragment_script_editor_list)
                .setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
                    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
                        // JSONArray.remove shifts later steps down one index, keeping positions
                        // aligned with list rows.
                        jsonSelItem_A.remove(position)
                        Toast.makeText(
                                view.context,
                                view.resources.getString(R.string.load_config_toast_remove),
                                Toast.LENGTH_SHORT
                        ).show()
                        adapter.notifyDataSetChanged()

                        // Rebuilds every line so numbers are recomputed; removing step 02 of 03
                        // turns the old 03 into 02.
                        updateList(adapter)

                        return true
                    }
                })
    }

    /**
     * Rebuilds the list from jsonSelItem_A, with one formatted line per step in array order.
     */
    private fun updateList(adapter: ArrayAdapter<String>) {
        adapter.clear()
        for (i in 0 until jsonSelItem_A.length()) {
            val jsonObject = jsonSelItem_A.getJSONObject(i)
            adapter.add(parserElement(jsonObject, i))
        }
        view!!.findViewById<ListView>(R.id.fragment_script_editor_list).adapter = adapter
    }

    private fun parser(adapter: ArrayAdapter<String>) {

        adapter.clear()

        val selItemObj = mActivity.bleController.scriptHashMap["selEffect"]
        // "selEffect" must be present and numeric, or this throws.
        selItem = (selItemObj!! as Number).toInt()

        val jsonEffects = json.getJSONArray(Config.SCRIPT_ITEM_A)
        Log.e(javaClass.simpleName, "jsonEffects.length() = ${jsonEffects.length()}")
        // Throws JSONException if selItem is out of range or a key is missing.
        jsonSelItem_A = json.getJSONArray(Config.SCRIPT_ITEM_A).getJSONObject(selItem).getJSONArray(Config.SCRIPT_ELEMENT_A)

        // set text
        val key = jsonEffects.getJSONObject(selItem).getString(Config.SCRIPT_NAME_S)
        val editText = view!!.findViewById<EditText>(R.id.fragment_script_editor_editText)
        editText.setText(key)

        for (i in 0 until jsonSelItem_A.length()) {
            val jsonObject = jsonSelItem_A.getJSONObject(i)
            adapter.add(parserElement(jsonObject, i))
        }
        view!!.findViewById<ListView>(R.id.fragment_script_editor_list).adapter = adapter
    }

    /**
     * Formats one step as "NN. MODE -> values", reading all five content values as strings.
     * Parameter 3 is only shown for RGB. An unknown type yields just the number, such as "05. ".
     */
    @Throws(JSONException::class)
    private fun parserElement(jsonElement: JSONObject, idx: Int): String {
        val type = jsonElement.getInt(Config.SCRIPT_TYPE_I)

        val para1 = jsonElement.getJSONObject(Config.SCRIPT_CONTENT_O)
                .getString(Config.SCRIPT_CONTENT_PARAMETER1)
        val para2 = jsonElement.getJSONObject(Config.SCRIPT_CONTENT_O)
                .getString(Config.SCRIPT_CONTENT_PARAMETER2)
        val para3 = jsonElement.getJSONObject(Config.SCRIPT_CONTENT_O)
                .getString(Config.SCRIPT_CONTENT_PARAMETER3)
        val para4 = jsonElement.getJSONObject(Config.SCRIPT_CONTENT_O)
                .getString(Config.SCRIPT_CONTENT_INTENSITY)
        val para5 = jsonElement.getJSONObject(Config.SCRIPT_CONTENT_O)
                .getString(Config.SCRIPT_CONTENT_DURATION)

        val line = when (type) {
            colorMode.RGB.ordinal -> {
                "RGB -> R:$para1 G:$para2 B:$para3 I:$para4 T:$para5"
            }
            colorMode.CCT.ordinal -> {
                "CCT -> CCT:$para1 GM:$para2 I:$para4 T:$para5"
            }
            colorMode.CIE1931.ordinal -> {
                "CIE1931 -> x:$para1 y:$para2 I:$para4 T:$para5"
            }
            colorMode.HSI.ordinal -> {
                "HSI -> H:$para1 S:$para2 I:$para4 T:$para5"
            }
            else -> ""
        }
        // idx 9 gives "10", and idx 99 gives "100", since %02d only pads and never truncates.
        val newLine = String.format("%02d", idx + 1)
        return "$newLine. $line"
    }

    /**
     * Accepts 1 to 20 letters, digits, underscores or spaces. For example, "Sunset 2" passes,
     * while "a-b" or an empty string fails. On failure it shows a toast and returns the stored
     * name, so the edit is discarded.
     */
    @Throws(JSONException::class)
    fun filterText(text: String): String {
        var newText = text
        val regex = Regex("^[a-zA-Z0-9_ ]+$")
        if (regex.matches(text) && text.length <= 20) {
            // nothing
        } else {
            Toast.makeText(
                    context,
                    resources.getString(R.string.alert_input_invalid),
                    Toast.LENGTH_SHORT
            ).show()

            val jsonObject = json.getJSONArray(Config.SCRIPT_ITEM_A).getJSONObject(selItem)
            newText = jsonObject.getString(Config.SCRIPT_NAME_S)
        }

        return newText
    }

    override fun onPause() {
        super.onPause()

        // Only the entry at selItem gets its name replaced; the others pass through unchanged.
        val jsonEffects = json.getJSONArray(Config.SCRIPT_ITEM_A)
        for (i in 0 until jsonEffects.length()) {
            if (i == selItem) {
                val jsonObject = jsonEffects.getJSONObject(i)
                jsonObject.put(Config.SCRIPT_NAME_S,
                        filterText(view!!.findViewById<EditText>(R.id.fragment_script_editor_editText).text.toString())
                )
            }
        }
        // Stores the array back under its key before the settings object is handed to config and
        // config.save() is called.
        json.put(Config.SCRIPT_ITEM_A, jsonEffects)
        mActivity.config.putSettingByFragmentTag(Config.FRAG_SCRIPT_MANAGER, json)
        mActivity.config.save()
    }
}
