/*
 * Robolectric tests of how commands are packed into 128-byte packets of 16 eight-byte slots and
 * when they are sent. One light gets its mode command copied into every slot, and only when a
 * value changes. Group control writes only the selected slots, and dark mode blanks slots until it
 * is left. slot() cuts slot i out of a packet so that these rules can be checked one slot at a
 * time.
 */
package com.telroto.rd.desal

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.telroto.rd.desal.AppRun.bar
import com.telroto.rd.desal.AppRun.click
import com.telroto.rd.desal.AppRun.groupWithLockedSlot
import com.telroto.rd.desal.AppRun.slots
import com.telroto.rd.desal.AppRun.menu
import com.telroto.rd.desal.AppRun.screen
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.fragment.DarkControllerFragment
import com.telroto.rd.desal.light.StandInLight
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendTest {
    private val light = StandInLight()

    /**
     * Slot i occupies bytes i*8 through i*8+7, so for example slot 1 is bytes 8 to 15.
     */
    private fun slot(packet: ByteArray, i: Int) = packet.copyOfRange(i * 8, i * 8 + 8)

    @Test
    fun oneLightGetsTheModeCommandInAllSlots() {
        val main = AppRun.startConnected(light)
        // Connecting alone sends nothing. The first packet comes from the first change.
        assertEquals(0, light.packets.size)
        main.click(R.id.fragment_lobby_mode_rgb)
        main.bar(R.id.fragment_rgb_mode_g_bar, 77)
        val rgb = BLEPacket.cmdModeRgb(0, 77, 0)
        // With a single light, channel -1 puts the RGB command into every slot of the packet.
        assertArrayEquals(BLEPacket.wrapCmdToPacket(-1, rgb), light.packets.last())
        val sent = light.packets.size
        AppRun.idle(10 * MainActivity.SEND_PERIOD)
        // Ten send periods with no change produce no new packets, so unchanged state is not
        // resent.
        assertEquals(sent, light.packets.size)

        main.releaseGatt()
        main.bar(R.id.fragment_rgb_mode_g_bar, 99)
        // Once the GATT connection is released, value changes send nothing.
        assertEquals(sent, light.packets.size)
    }

    @Test
    fun channelMinusOneFillsEverySlot() {
        val cmd = BLEPacket.cmdModeRgb(1, 2, 3)
        assertArrayEquals(BLEPacket.wrapCmdToPacket(-1, cmd), BLEPacket.wrapChannelCmdToPacket(ByteArray(128), -1, cmd))
        // Any channel other than -1 and the valid slot numbers leaves the buffer untouched, as -2
        // shows.
        assertArrayEquals(ByteArray(128), BLEPacket.wrapChannelCmdToPacket(ByteArray(128), -2, cmd))
    }

    @Test
    fun groupControlWritesSelectedUnlockedSlots() {
        val main = AppRun.startConnected(light)
        main.groupWithLockedSlot()
        val packet = light.packets.last()
        assertArrayEquals(BLEPacket.cmdModeRgb(200.toByte(), 0, 0), slot(packet, 0))
        assertArrayEquals(BLEPacket.cmdModeCCTemp(5600, 0f, 100), slot(packet, 1))
        // The 14 slots after the two set by the group helper are sent as zeros.
        assertArrayEquals(ByteArray(112), packet.copyOfRange(16, 128))

        main.onBackPressed()
        main.menu(R.id.action_ble)
        AppRun.idle(MainActivity.SEND_PERIOD)
        val modes = (0..2).map { main.slots().getChildAt(it).findViewById<TextView>(R.id.fragment_ble_controller_mode).text }
        // The mode labels show RGB and CCT for the two set slots and NA for an empty one.
        assertEquals(listOf("RGB", "CCT", "NA"), modes.map { it.toString() })
        // The expected swatch colour is derived the same way the app derives it: 5600 K with GM
        // char 128 is converted to xy, and that xy at intensity 100 is converted to RGB.
        val xy = FloatArray(2).also { main.convertCctToXy(5600f, (100 + 28).toChar(), it) }
        val rgb = main.convertCIExyToRGB(xy[0], xy[1], 100f)
        val swatch = main.slots().getChildAt(1).findViewById<TextView>(R.id.fragment_ble_controller_it_txt).background
        assertEquals(Color.rgb(rgb[0], rgb[1], rgb[2]), (swatch as ColorDrawable).color)
    }

    @Test
    fun darkSlotsAreSentDarkUntilLeaving() {
        val main = AppRun.startConnected(light)
        main.groupWithLockedSlot()
        main.onBackPressed()
        main.menu(R.id.action_dark)
        main.click(R.id.fragment_dark_controller_sw1)
        AppRun.idle(MainActivity.SEND_PERIOD)
        AppRun.tapCell(main.findViewById(R.id.fragment_dark_controller_recycler), 0)
        // Tapping dark cell 0 sends slot 0 as black, while slot 1 keeps its CCT command.
        assertArrayEquals(BLEPacket.cmdModeRgb(0, 0, 0), slot(light.packets.last(), 0))
        assertArrayEquals(BLEPacket.cmdModeCCTemp(5600, 0f, 100), slot(light.packets.last(), 1))

        main.onBackPressed()
        AppRun.idle(MainActivity.SEND_PERIOD)
        assertFalse(main.bleController.isDarkControl)
        // Leaving the dark screen turns dark control off and resends slot 0's stored RGB value of
        // 200.
        assertArrayEquals(BLEPacket.cmdModeRgb(200.toByte(), 0, 0), slot(light.packets.last(), 0))
    }

    @Test
    fun darkScreenSurvivesRecreation() {
        AppRun.start()!!.menu(R.id.action_dark)
        // Recreates the activity while the dark screen is open. The same screen must come back,
        // with the controller still flagged as a no-mode screen.
        AppRun.mainController.recreate()
        AppRun.idle()
        val main = AppRun.mainController.get()
        assertTrue(main.screen() is DarkControllerFragment)
        assertTrue(main.bleController.isNoModeScreen)
    }
}
