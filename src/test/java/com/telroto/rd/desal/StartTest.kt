/*
 * Robolectric checks of app start-up and first navigation through AppRun. With permissions
 * granted, start returns the main activity, which shows the lobby titled "BLE Light Control". With
 * them refused, it returns null, the splash activity finishes and a toast explains why. A lobby
 * button opens the CCT screen and the action menu opens the BLE controller, and each back press
 * returns to the lobby.
 */
package com.telroto.rd.desal

import com.telroto.rd.desal.AppRun.click
import com.telroto.rd.desal.AppRun.menu
import com.telroto.rd.desal.AppRun.screen
import com.telroto.rd.desal.fragment.BLEControllerFragment
import com.telroto.rd.desal.fragment.CCTModeFragment
import com.telroto.rd.desal.fragment.LobbyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun grantedOpensTheLobby() {
        val main = AppRun.start()!!
        assertTrue(main.screen() is LobbyFragment)
        assertEquals("BLE Light Control", main.supportActionBar!!.title)
    }

    @Test
    fun deniedClosesTheApp() {
        // When grant is false, start gives null instead of an activity, so the refused case can
        // only be checked through AppRun.splash and the latest toast.
        assertNull(AppRun.start(grant = false))
        assertTrue(AppRun.splash.isFinishing)
        assertEquals("One or More Permissions are DENIED. Exiting App...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lobbyMenuAndBackNavigate() {
        val main = AppRun.start()!!
        main.click(R.id.fragment_lobby_mode_cct)
        assertTrue(main.screen() is CCTModeFragment)
        assertEquals("CCT", main.supportActionBar!!.title)
        main.onBackPressed()
        AppRun.idle()
        main.menu(R.id.action_ble)
        assertTrue(main.screen() is BLEControllerFragment)
        assertEquals("BLE Controller", main.supportActionBar!!.title)
        main.onBackPressed()
        AppRun.idle()
        assertTrue(main.screen() is LobbyFragment)
    }
}
