package com.telroto.rd.desal

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telroto.rd.desal.AppRun.menu
import com.telroto.rd.desal.light.StandInLight
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirmwareTest {
    private val light = StandInLight()

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun shownTexts() = ShadowDialog.getLatestDialog().window!!.decorView.texts()

    @Test
    fun infoShowsAppAndFirmwareVersions() {
        val main = AppRun.start()!!
        main.menu(R.id.action_info)
        assertTrue(shownTexts().containsAll(listOf("APP Version: 1.4.1 (b0)", "FW Version: 1.0")))
    }

    @Test
    fun updateSendsTheImageInOrder() {
        val main = AppRun.startConnected(light)
        val before = light.packets.size
        main.menu(R.id.action_fw_update)
        AppRun.idle(MainActivity.SEND_PERIOD)
        val image = main.assets.open("firmware.bin").readBytes()
        val sent = light.packets.drop(before)
        assertEquals(listOf(16, 128), sent.map { it.size })
        assertArrayEquals(image, sent.reduce { a, b -> a + b })
    }

    @Test
    fun updateWithoutALightShowsANotice() {
        val main = AppRun.start()!!
        main.menu(R.id.action_fw_update)
        assertTrue(shownTexts().contains("Not connected"))
    }
}
