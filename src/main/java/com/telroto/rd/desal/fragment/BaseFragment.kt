/*
 * Provides the base for screens hosted in MainActivity. onAttach stores the host, and later calls
 * depend on it. On each resume, the base clears the title and subtitle. It shows or hides the BLE
 * and save action items according to flags that subclasses set. It marks the BLE item connected or
 * disconnected by whether bleGatt is null, and it clears the save listener. writeToHashMap pushes
 * a mode and colour values into the bleController's per-slot maps for slots 1 to 16.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.telroto.rd.desal.MainActivity
import com.telroto.rd.desal.R

open class BaseFragment : Fragment() {
    /**
     * Set in onAttach. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mActivity: MainActivity

    /**
     * Subclasses must set these before onResume, for example in an init block, because onResume
     * reads them.
     */
    var isBarBleVisible = false
    var isBarSaveVisible = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.e(this.javaClass.simpleName, "onCreateView")
        // Returns no view. Subclasses that show content override this.
        return null
    }

    override fun onResume() {
        super.onResume()
        Log.e(this.javaClass.simpleName, "onResume")

        mActivity.supportActionBar?.setTitle("")
        mActivity.supportActionBar?.setSubtitle("")

        var actionBleMenu =mActivity.actionBarMenu?.findItem(R.id.action_ble)
        actionBleMenu?.isVisible = isBarBleVisible

        // A non-null bleGatt is treated as connected.
        if(mActivity.bleController.bleGatt!=null) {
            actionBleMenu?.setIcon(R.drawable.icon_bluetooth_connected)
            actionBleMenu?.setTitle(R.string.action_ble_connected)
        } else {
            actionBleMenu?.setIcon(R.drawable.icon_bluetooth_disconnected)
            actionBleMenu?.setTitle(R.string.action_ble_disconnected)
        }

        var actionSaveMenu = mActivity.actionBarMenu?.findItem(R.id.action_save)
        actionSaveMenu?.isVisible = isBarSaveVisible
        // Cleared on every resume, so a subclass that handles save must set its listener after
        // calling super.onResume.
        mActivity.saveMenuClickListener = null
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        Log.e(this.javaClass.simpleName, "onAttach")
        // The context argument is not used. Casting the host throws ClassCastException if it is
        // not a MainActivity.
        mActivity = activity as MainActivity
    }

    override fun onStart() {
        super.onStart()
        Log.e(this.javaClass.simpleName, "onStart")
    }

    override fun onPause() {
        super.onPause()
        Log.e(this.javaClass.simpleName, "onPause")
    }

    override fun onStop() {
        super.onStop()
        Log.e(this.javaClass.simpleName, "onStop")
    }

    override fun onDetach() {
        super.onDetach()
        Log.e(this.javaClass.simpleName, "onDetach")
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.e(this.javaClass.simpleName, "onHiddenChanged")
    }

    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * A slot missing from either map counts as false. Only selected, unlocked slots get the new
     * mode, colours and rebuilt command bytes. For example, slot 3 that is selected but locked is
     * left unchanged. The maps belong to bleController, so the writes are seen there.
     */
    fun writeToHashMap(mode: String, colorParameters: FloatArray) {
        var selHashMap = mActivity.bleController.selHashMap
        var selHashMapLock = mActivity.bleController.selHashMapLock

        var modeHashMap = mActivity.bleController.modeHashMap
        var rgbHashMap = mActivity.bleController.rgbHashMap
        for(i in 1..16) {
            var selHash = selHashMap.get(i)?:false
            var selHashLock = selHashMapLock.get(i)?:false

            if(selHash&&!selHashLock) {
                modeHashMap[i] = mode
                rgbHashMap[i] = colorParameters
                writeToByte(mode, colorParameters, i)
            }
        }
    }

    /**
     * params must hold at least three values. MainActivity.buildModeCmd encodes the slot's command.
     */
    private fun writeToByte(mode: String, params: FloatArray, idx: Int) {
        mActivity.bleController.cmdByteHashMap[idx] = mActivity.buildModeCmd(mode, params)
    }

    /**
     * The fragment's view, which must exist (support-fragment 28.0.0 has no requireView).
     */
    fun requireView(): View = view!!
}
