/*
 * Shows a fixed layout, with the BLE action item visible and the title taken from titleRes. While
 * resumed, it sets bleController.isNoModeScreen.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telroto.rd.desal.R

class BlankFragment : BaseFragment() {

    /**
     * Runs at construction, before the base onResume reads the flag.
     */
    init {
        isBarBleVisible = true
    }

    /**
     * Can be changed before resume to show a different string resource as the title.
     */
    var titleRes =  R.string.app_name

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_blank, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs after the base onResume has blanked the title, so this title is the one that stays.
        mActivity.supportActionBar?.setTitle(titleRes)
        mActivity.supportActionBar?.setSubtitle(null)

        // isNoModeScreen stays true only while this fragment is resumed; onPause clears it.
        mActivity.bleController.isNoModeScreen = true
    }

    override fun onPause() {
        super.onPause()
        mActivity.bleController.isNoModeScreen = false
    }

    /**
     * Only defers to the base, which stores mActivity.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }
}
