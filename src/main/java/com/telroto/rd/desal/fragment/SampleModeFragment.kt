/*
 * Shows the lobby layout and sets the action bar title to the app name on each resume; it keeps no
 * state and attaches no listeners.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.telroto.rd.desal.R

class SampleModeFragment : BaseFragment() {
    init {
        isBarBleVisible = true
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lobby, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume so the title is restored whenever this fragment returns to the front.
        mActivity.supportActionBar?.setTitle(R.string.app_name)
    }
}
