/*
 * Shows the scripts stored in one section of the app config as a numbered list, and lets the user
 * add, open or remove them. On each resume the section is fetched into json, and parser fills the
 * list from its script array. The add, tap and long-press handlers then read or change that array.
 * onPause writes json back and saves it. Because jsonEffects_A comes from json, changes to the
 * array are part of what gets saved.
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
import android.widget.ListView
import android.widget.Toast
import com.telroto.rd.desal.MainActivity
import com.telroto.rd.desal.R
import com.telroto.rd.desal.util.Config
import org.json.JSONArray
import org.json.JSONObject

class ScriptManagerFragment : BaseFragment() {

    /**
     * The script-manager config section, fetched on each resume and written back on pause.
     */
    lateinit var json: JSONObject
    /**
     * The script array inside json. Each entry holds a name and an element array, and parser sets
     * it before any handler uses it.
     */
    lateinit var jsonEffects_A: JSONArray



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_script_manager, container, false)
    }

    override fun onResume() {
        super.onResume()

        val actionBar = mActivity.supportActionBar
        actionBar?.setTitle(R.string.script_management)



        // ========================= Initial layouts =========================
        val theAdapter: ArrayAdapter<String> = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        // Fetched again on every resume, so the list matches the config each time this screen is
        // shown.
        json = mActivity.config.getSettingByFragmentTag(Config.FRAG_SCRIPT_MANAGER)
        parser(theAdapter)

        // ========================= On Add click =========================
        this.view!!.findViewById<FloatingActionButton>(R.id.fragment_script_manager_fab).setOnClickListener {
            // Update list.
            val number: Int = this.view!!.findViewById<ListView>(R.id.fragment_script_manager_list).count + 1
            // The label matches what parserEffect makes for an empty script. With 3 rows the new
            // row reads "04. Empty_[00]".
            theAdapter.add("${String.format("%02d", number)}. Empty_[00]")
            this.view!!.findViewById<ListView>(R.id.fragment_script_manager_list).adapter = theAdapter
            // Add data
            jsonEffects_A = json.getJSONArray(Config.SCRIPT_ITEM_A)
            // Same shape that parserEffect reads (name plus element array), so a later rebuild
            // shows this entry as "Empty" with 00 elements.
            val scriptObject = JSONObject()
            scriptObject.put(Config.SCRIPT_NAME_S, "Empty")
            scriptObject.put(Config.SCRIPT_ELEMENT_A, JSONArray())
            jsonEffects_A.put(scriptObject)
        }

        // ========================= On effect item selected =========================
        this.view!!.findViewById<ListView>(R.id.fragment_script_manager_list).onItemClickListener = AdapterView.OnItemClickListener { adapter, v, position, id ->
            mActivity.bleController.scriptHashMap["selEffect"] = position
            // Move to script editor fragment.
            val activity: MainActivity = mActivity
            // Before this, the tapped index is stored under "selEffect" in the controller's map,
            // then the view switches to the editor.
            val fragment = ScriptEditorFragment()
            val name = resources.getString(R.string.script_editor)
            activity.displayView(fragment, name)
        }

        // ========================= On effect item long click =========================
        this.view!!.findViewById<ListView>(R.id.fragment_script_manager_list).onItemLongClickListener = AdapterView.OnItemLongClickListener { adapter, v, position, id ->
            Log.e(javaClass.simpleName, adapter.getItemAtPosition(position) as String)
            // Remove the effect
            jsonEffects_A.remove(position)
            // Notify
            Toast.makeText(v.context, v.resources.getString(R.string.load_config_toast_remove), Toast.LENGTH_SHORT).show()
            // Update list
            updateList(theAdapter)
            // Returning true consumes the long press, so the tap listener does not also open the
            // editor.
            true
        }
    }

    /**
     * Rebuilds every label from the current array without fetching it again. After a removal, the
     * rows are renumbered from 01 in a row.
     */
    private fun updateList(adapter: ArrayAdapter<String>) {
        adapter.clear()
        val nLen = jsonEffects_A.length()
        for (i in 0 until nLen) {
            val effect = jsonEffects_A.getJSONObject(i)
            adapter.add(parserEffect(effect, i))
        }
        this.view!!.findViewById<ListView>(R.id.fragment_script_manager_list).adapter = adapter
    }


    /**
     * Takes the array from json, which keeps jsonEffects_A tied to the object that onPause saves.
     */
    private fun parser(adapter: ArrayAdapter<String>) {
        jsonEffects_A = json.getJSONArray(Config.SCRIPT_ITEM_A)
        val nLen = jsonEffects_A.length()
        for (i in 0 until nLen) {
            val effect = jsonEffects_A.getJSONObject(i)
            adapter.add(parserEffect(effect, i))
        }
        this.view!!.findViewById<ListView>(R.id.fragment_script_manager_list).adapter = adapter
    }

    /**
     * For a script named "Fade" with 3 elements at index 0, this returns "01. Fade_[03]".
     */
    private fun parserEffect(jsonEffect: JSONObject, idx: Int):String {
        val name = jsonEffect.getString(Config.SCRIPT_NAME_S)
        val nSegment = jsonEffect.getJSONArray(Config.SCRIPT_ELEMENT_A).length()
        return "${String.format("%02d", idx+1)}. ${name}_[${String.format("%02d", nSegment)}]"
    }

    /**
     * Pairs with the fetch in onResume, so adds and removals made here are saved on leaving the
     * screen.
     */
    override fun onPause() {
        super.onPause()
        // Save to config.
        mActivity.config.putSettingByFragmentTag(Config.FRAG_SCRIPT_MANAGER, json)
        mActivity.config.save()
    }
}
