/*
 * Lists the .csv recipe files kept in the app's Recipe folder on external storage, and loads or
 * deletes them. onResume hides five action-bar items, then loadFileList makes the folders, fills
 * an adapter with the .csv names and passes it to load. load wires a click to read and parse a
 * file and a long click to delete it. parse writes the 16 slots straight into the maps held by
 * mActivity.bleController, so a loaded recipe replaces the live settings.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import com.telroto.rd.desal.R

import java.io.File

class LoadFragment: BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.e(this.javaClass.simpleName, "LoadFragment, onCreateView")
        return inflater.inflate(R.layout.fragment_load, container, false)
    }

    override fun onResume() {
        super.onResume()

        mActivity.supportActionBar?.setTitle(R.string.action_load_config)
        // The five items hidden here are the same five that onPause makes visible again, so the
        // two lists must stay in step.
        mActivity.actionBarMenu?.findItem(R.id.action_info)?.isVisible = false
        mActivity.actionBarMenu?.findItem(R.id.action_fw_update)?.isVisible = false
        mActivity.actionBarMenu?.findItem(R.id.action_save_config)?.isVisible = false
        mActivity.actionBarMenu?.findItem(R.id.action_load_config)?.isVisible = false
        mActivity.actionBarMenu?.findItem(R.id.action_dark)?.isVisible = false

        // The list is rebuilt on every resume, so files added or removed while away show up.
        loadFileList()
    }

    private fun loadFileList() {

        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.menu_load, null) as LinearLayout
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        val packageName = popupView.context.applicationContext.packageName.toString()
        val filePath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName
        Log.e(this.javaClass.simpleName, "filePath = " + filePath)
        // mkdir makes one level only, so the package folder is made before Recipe; when a folder
        // already exists the call changes nothing.
        File(filePath).mkdir()
        val filePathFolder = filePath + "/Recipe"
        File(filePathFolder).mkdir()
        val file = File(filePathFolder)
        // list() gives null when the folder cannot be read, which lists nothing.
        val fileNameList: Array<String> = file.list() ?: arrayOf()
        for (i in 0 until(fileNameList.size)) {
            Log.v(this.javaClass.simpleName, fileNameList[i])
            // This test matches .csv anywhere in the name, not only at the end, so a name such as
            // a.csv.bak is listed too.
            if(fileNameList[i].contains(".csv"))
                adapter.add(fileNameList[i])
        }
        val listView = view.findViewById<ListView>(R.id.fragment_load_list)
        listView.adapter = adapter

        // load gets this same adapter so that its long-click handler can drop a deleted name from
        // the shown list.
        load(adapter)
    }

    private fun load(adapter: ArrayAdapter<String>) {

        val packageName = view?.context?.applicationContext?.packageName.toString()
        val listView = view.findViewById<ListView>(R.id.fragment_load_list)
        listView.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, l: Long) {
                val listitem = parent?.getItemAtPosition(position) as String
                val filePath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName + "/" + "Recipe" + "/" + listitem
                // The whole file is split on every comma and nowhere else, so line breaks stay
                // inside cells for parse to handle.
                val dataList = File(filePath).readText().split(",")
                if(parse(dataList)) {
                    Toast.makeText(view.context, view.resources.getString(R.string.load_config_toast_successful), Toast.LENGTH_SHORT).show()
                    // Leaving after a good load also runs onPause, which brings the hidden menu
                    // items back.
                    mActivity.onBackPressed()
                } else
                    Toast.makeText(view.context, view.resources.getString(R.string.load_config_toast_fail), Toast.LENGTH_LONG).show()
            }
        }

        // A long click deletes the recipe file
        listView.onItemLongClickListener = object: AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
                val listitem = parent?.getItemAtPosition(position) as String
                val filePath = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + packageName + "/" + "Recipe" + "/" + listitem
                // The file is removed from disk first and then from the adapter below, so the list
                // matches the folder without a rescan.
                File(filePath).delete()
                Toast.makeText(view.context, view.resources.getString(R.string.load_config_toast_remove), Toast.LENGTH_LONG).show()
                adapter.remove(listitem)
                adapter.notifyDataSetChanged()
                // Returning true marks the long click as handled, so it is not also taken as a
                // normal click that would load the file.
                return true
            }
        }
    }

    /**
     * Expects comma-split cells: four header cells, then 16 rows of mode, R, G and B. Row i uses
     * cells i*4 to i*4+3, so row 1 is cells 4 to 7 and row 16 is cells 64 to 67, and at least 68
     * cells are needed. A wrong header, fewer cells, or a colour cell that is not a number
     * returns false before any slot is changed.
     */
    fun parse(data: List<String>): Boolean {

        // These maps are keyed by slot number 1 to 16 and belong to the controller, so the writes
        // below change shared state directly.
        val selHashMap = mActivity.bleController.selHashMap
        val selDarkHashMap = mActivity.bleController.selDarkHashMap
        val modeHashMap = mActivity.bleController.modeHashMap
        val rgbHashMap = mActivity.bleController.rgbHashMap
        val cmdByteHashMap = mActivity.bleController.cmdByteHashMap

        if(data.size < 68 || !data[0].contains("Mode") || !data[1].contains("Parameter1")|| !data[2].contains("Parameter2") || !data[3].contains("Parameter3"))
            return false
        if((1..16).any { i -> (1..3).any { data[i * 4 + it].toFloatOrNull() == null } })
            return false

        for(i in 1..16) {
            var mode = data[i * 4]

            var rgb = floatArrayOf(data[i * 4 + 1].toFloat(), data[i * 4 + 2].toFloat(), data[i * 4 + 3].toFloat())

            // A mode cell can begin with the line break left by the comma split; for example the
            // text "\nCCT" becomes "CCT".
            if(mode.contains("\n"))
                mode = mode.substringAfter("\n")
            // A "null" mode marks an empty slot and is stored as "NA", which the lines below treat
            // as not selected.
            if(mode == "null")
                mode = "NA"

            modeHashMap[i] = mode
            rgbHashMap[i] = rgb
            selHashMap[i] = (mode != "NA")

            // Only selected slots get a new command and have their dark flag cleared; an NA slot
            // keeps whatever command and dark flag it had before.
            if(selHashMap[i] == true) {
                val rgb = rgbHashMap[i] ?: floatArrayOf()
                Log.v(this.javaClass.simpleName, "#${i} ${modeHashMap[i]} mode: R=${rgb[0]}, G=${rgb[1]}, B=${rgb[2]} read from csv file")
                cmdByteHashMap[i] = mActivity.buildModeCmd(mode, rgb)
                selDarkHashMap[i] = false
            }
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        mActivity.actionBarMenu?.findItem(R.id.action_info)?.isVisible = true
        mActivity.actionBarMenu?.findItem(R.id.action_fw_update)?.isVisible = true
        mActivity.actionBarMenu?.findItem(R.id.action_save_config)?.isVisible = true
        mActivity.actionBarMenu?.findItem(R.id.action_load_config)?.isVisible = true
        mActivity.actionBarMenu?.findItem(R.id.action_dark)?.isVisible = true
    }
}
