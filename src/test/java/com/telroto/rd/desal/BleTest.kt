package com.telroto.rd.desal

import android.bluetooth.BluetoothManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import com.telroto.rd.desal.AppRun.click
import com.telroto.rd.desal.AppRun.menu
import com.telroto.rd.desal.AppRun.text
import com.telroto.rd.desal.light.StandInLight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BleTest {
    @Test
    fun scanListsTheLightAndConnects() {
        val light = StandInLight()
        light.install(RuntimeEnvironment.getApplication())
        // A second light at another address and with another name is in range, yet the list below
        // expects a single row.
        StandInLight(address = "11:22:33:44:55:66", name = "Desk lamp").install(RuntimeEnvironment.getApplication())
        val main = AppRun.start()!!
        main.menu(R.id.action_ble)
        assertEquals("Not connected", main.text(R.id.fragment_ble_controller_btn1_lb1))
        main.click(R.id.fragment_ble_controller_btn1)
        val scan = main.findViewById<Button>(R.id.fragment_ble_scanner_btn)
        // The scan button stays disabled while a scan runs and comes back once SCAN_MS has passed.
        assertFalse(scan.isEnabled)
        AppRun.idle(AppRun.SCAN_MS)
        assertTrue(scan.isEnabled)

        val list = main.findViewById<RecyclerView>(R.id.fragment_ble_scanner_recycler)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("DS 811", main.text(R.id.fragment_ble_scanner_it_name))
        assertEquals("Group ID: #07", main.text(R.id.fragment_ble_scanner_it_id))
        assertEquals("Version: 1.2", main.text(R.id.fragment_ble_scanner_it_ver))
        assertEquals(light.address, main.text(R.id.fragment_ble_scanner_it_mac))
        assertEquals("-58 dBm", main.text(R.id.fragment_ble_scanner_it_rssi))

        AppRun.tap(list, 0)
        assertTrue(main.bleController.isConnected())
        assertEquals(main.bleController.UUID_CHARA1, main.bleController.bleGattCharacteristic!!.uuid)
        // The dialog on top is closed once services are discovered, so a dialog still showing here
        // means the discovery step never finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        main.onBackPressed()
        AppRun.idle()
        assertEquals("Connected device #07", main.text(R.id.fragment_ble_controller_btn1_lb1))
        assertEquals("Bluetooth connected", main.actionBarMenu!!.findItem(R.id.action_ble).title)
    }

    @Test
    fun disconnectResetsSlotsAndReleases() {
        val light = StandInLight()
        val main = AppRun.startConnected(light)
        // Slot 3's state is set by hand, so a reset by the disconnect can be told apart from
        // untouched defaults.
        main.bleController.selHashMap[3] = true
        main.bleController.modeHashMap[3] = "RGB"
        main.bleController.rgbHashMap[3] = floatArrayOf(1f, 2f, 3f)
        main.menu(R.id.action_ble)
        // While connected, the same button disconnects instead of opening the scanner.
        main.click(R.id.fragment_ble_controller_btn1)

        // After a disconnect, every slot from 1 to 16 is unselected and back to "NA", not only the
        // slot that was changed.
        assertEquals((1..16).associateWith { false }, main.bleController.selHashMap)
        assertEquals((1..16).associateWith { "NA" }, main.bleController.modeHashMap)
        assertNull(main.bleController.bleGatt)
        assertFalse(main.bleController.isConnected())
        // The GATT object the light handed out must be closed, not just disconnected, after the
        // controller drops its reference.
        assertTrue(org.robolectric.Shadows.shadowOf(light.gatt).isClosed)
        assertEquals("Not connected", main.text(R.id.fragment_ble_controller_btn1_lb1))
        assertEquals("Connect", main.findViewById<Button>(R.id.fragment_ble_controller_btn1).text.toString())
    }

    @Test
    fun staleRowAfterRescanAndBluetoothOff() {
        val app = RuntimeEnvironment.getApplication()
        val light = StandInLight()
        light.install(app)
        val main = AppRun.start()!!
        main.menu(R.id.action_ble)
        main.click(R.id.fragment_ble_controller_btn1)
        AppRun.idle(AppRun.SCAN_MS)
        // The light leaves after the first scan, so the row the rescan starts from points at a
        // light that is gone.
        light.leave(app)
        main.findViewById<Button>(R.id.fragment_ble_scanner_btn).performClick()
        val list = main.findViewById<RecyclerView>(R.id.fragment_ble_scanner_recycler)
        AppRun.tap(list, 0)
        // Tapping that stale row connects nothing, and the list ends up with no rows.
        assertNull(main.bleController.bleGatt)
        assertEquals(0, list.childCount)

        main.onBackPressed()
        AppRun.idle()
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).run {
            // With Bluetooth off and background scanning unavailable, the scan cannot run, but the
            // button must still be enabled again after SCAN_MS.
            setEnabled(false)
            setBleScanAlwaysAvailable(false)
        }
        main.click(R.id.fragment_ble_controller_btn1)
        AppRun.idle(AppRun.SCAN_MS)
        assertTrue(main.findViewById<Button>(R.id.fragment_ble_scanner_btn).isEnabled)
    }
}
