package com.telroto.rd.desal

import android.support.v7.widget.RecyclerView
import android.widget.SeekBar
import android.widget.TextView
import com.github.angads25.toggle.LabeledSwitch
import com.telroto.rd.desal.AppRun.click
import com.telroto.rd.desal.AppRun.menu
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.light.StandInLight
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendTest {
    private val light = StandInLight()

    private fun slot(packet: ByteArray, i: Int) = packet.copyOfRange(i * 8, i * 8 + 8)

    private fun MainActivity.bar(id: Int, value: Int) {
        findViewById<SeekBar>(id).progress = value
        AppRun.idle(MainActivity.SEND_PERIOD)
    }

    private fun MainActivity.slots() = findViewById<RecyclerView>(R.id.fragment_ble_controller_recycler)

    /** A tap on a grid cell, then a frame for the grid to lay out again. */
    private fun tap(grid: RecyclerView, i: Int, long: Boolean = false) {
        if (long) grid.getChildAt(i).performLongClick() else grid.getChildAt(i).performClick()
        AppRun.idle(MainActivity.SEND_PERIOD)
    }

    /** Group control on, slots 1 and 2 selected, slot 2 locked after it got a CCT command. */
    private fun groupWithLockedSlot(main: MainActivity) {
        main.menu(R.id.action_ble)
        main.click(R.id.fragment_ble_controller_sw1)
        AppRun.idle(MainActivity.SEND_PERIOD)
        tap(main.slots(), 0)
        tap(main.slots(), 1)
        main.onBackPressed()
        main.click(R.id.fragment_lobby_mode_cct)
        main.bar(R.id.fragment_cct_mode_cct_bar, 5600 - 2800)
        main.onBackPressed()
        main.menu(R.id.action_ble)
        AppRun.idle(MainActivity.SEND_PERIOD)
        tap(main.slots(), 1, long = true)
        main.onBackPressed()
        main.click(R.id.fragment_lobby_mode_rgb)
        main.bar(R.id.fragment_rgb_mode_r_bar, 200)
    }

    @Test
    fun oneLightGetsTheModeCommandInAllSlots() {
        val main = AppRun.startConnected(light)
        assertEquals(0, light.packets.size)
        main.click(R.id.fragment_lobby_mode_rgb)
        main.bar(R.id.fragment_rgb_mode_g_bar, 77)
        val rgb = BLEPacket.cmdModeRgb(0, 77, 0)
        assertArrayEquals(BLEPacket.wrapCmdToPacket(-1, rgb), light.packets.last())
        val sent = light.packets.size
        AppRun.idle(10 * MainActivity.SEND_PERIOD)
        assertEquals(sent, light.packets.size)

        main.releaseGatt()
        main.bar(R.id.fragment_rgb_mode_g_bar, 99)
        assertEquals(sent, light.packets.size)
    }

    @Test
    fun groupControlWritesSelectedUnlockedSlots() {
        val main = AppRun.startConnected(light)
        groupWithLockedSlot(main)
        val packet = light.packets.last()
        assertArrayEquals(BLEPacket.cmdModeRgb(200.toByte(), 0, 0), slot(packet, 0))
        assertArrayEquals(BLEPacket.cmdModeCCTemp(5600, 0f, 100), slot(packet, 1))
        assertArrayEquals(ByteArray(112), packet.copyOfRange(16, 128))

        main.onBackPressed()
        main.menu(R.id.action_ble)
        AppRun.idle(MainActivity.SEND_PERIOD)
        val modes = (0..2).map { main.slots().getChildAt(it).findViewById<TextView>(R.id.fragment_ble_controller_mode).text }
        assertEquals(listOf("RGB", "CCT", "NA"), modes.map { it.toString() })
    }

    @Test
    fun darkSlotsAreSentDarkUntilLeaving() {
        val main = AppRun.startConnected(light)
        groupWithLockedSlot(main)
        main.onBackPressed()
        main.menu(R.id.action_dark)
        main.click(R.id.fragment_dark_controller_sw1)
        AppRun.idle(MainActivity.SEND_PERIOD)
        tap(main.findViewById(R.id.fragment_dark_controller_recycler), 0)
        assertArrayEquals(BLEPacket.cmdModeRgb(0, 0, 0), slot(light.packets.last(), 0))
        assertArrayEquals(BLEPacket.cmdModeCCTemp(5600, 0f, 100), slot(light.packets.last(), 1))

        main.onBackPressed()
        AppRun.idle(MainActivity.SEND_PERIOD)
        assertFalse(main.bleController.isDarkControl)
        assertArrayEquals(BLEPacket.cmdModeRgb(200.toByte(), 0, 0), slot(light.packets.last(), 0))
    }
}
