/*
 * Lobby screen whose seven buttons each open one mode screen through mActivity.displayView, which
 * gets the new fragment and its title from resources. While this screen is resumed it sets
 * bleController.isNoModeScreen to true, and onPause sets it back to false, so the flag shows
 * whether the lobby is in front. The button listeners are attached in onResume, after the view
 * exists.
 */
package com.telroto.rd.desal.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.telroto.rd.desal.R

class LobbyFragment: BaseFragment(), View.OnClickListener {

    init {
        // These flags are set at construction, before any lifecycle call runs.
        isBarBleVisible = true
        isBarSaveVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lobby, container, false)
    }

    override fun onResume() {
        super.onResume()

        mActivity.supportActionBar?.setTitle(R.string.app_name)
        // isNoModeScreen is true only while this screen is resumed. onPause clears it again.
        mActivity.bleController.isNoModeScreen = true

        // Setting the listeners again on each resume replaces the previous listener rather than
        // adding another, so repeated resumes cause no double clicks.
        view.findViewById<Button>(R.id.fragment_lobby_mode_cct).setOnClickListener(this)
        view.findViewById<Button>(R.id.fragment_lobby_mode_rgb).setOnClickListener(this)
        view.findViewById<Button>(R.id.fragment_lobby_mode_cie1931).setOnClickListener(this)
        view.findViewById<Button>(R.id.fragment_lobby_mode_hsi).setOnClickListener(this)
        view.findViewById<Button>(R.id.fragment_lobby_mode_gel).setOnClickListener(this)
        view.findViewById<Button>(R.id.fragment_lobby_mode_effect).setOnClickListener(this)
        view.findViewById<Button>(R.id.fragment_lobby_mode_script).setOnClickListener(this)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }


    override fun onPause() {
        super.onPause()
        mActivity.bleController.isNoModeScreen = false
    }

    override fun onClick(v: View?) {
        // v is matched against each button, which is looked up again by id; a view that is none of
        // the seven falls through and nothing happens.
        when(v) {
            // Each branch creates a new fragment, so entering a mode never reuses the state of an
            // earlier instance.
            view.findViewById<Button>(R.id.fragment_lobby_mode_cct)                ->mActivity.displayView(CCTModeFragment(), resources.getString(R.string.lobby_mode_cct))
            view.findViewById<Button>(R.id.fragment_lobby_mode_rgb)                ->mActivity.displayView(RGBModeFragment(), resources.getString(R.string.lobby_mode_rgb))
            view.findViewById<Button>(R.id.fragment_lobby_mode_cie1931)            ->mActivity.displayView(CIE1931ModeFragment(), resources.getString(R.string.lobby_mode_cie1931))
            view.findViewById<Button>(R.id.fragment_lobby_mode_hsi)                ->mActivity.displayView(HSIModeFragment(), resources.getString(R.string.lobby_mode_hsi))
            view.findViewById<Button>(R.id.fragment_lobby_mode_gel)                ->mActivity.displayView(GELModeFragment(), resources.getString(R.string.lobby_mode_gel))
            view.findViewById<Button>(R.id.fragment_lobby_mode_effect)             ->mActivity.displayView(EffectModeFragment(), resources.getString(R.string.lobby_mode_effect))
            view.findViewById<Button>(R.id.fragment_lobby_mode_script)             ->mActivity.displayView(ScriptModeFragment(), resources.getString(R.string.lobby_mode_script))
        }
    }
}
