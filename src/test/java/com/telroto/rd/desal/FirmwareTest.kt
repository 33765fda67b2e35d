package com.telroto.rd.desal

import com.telroto.rd.desal.AppRun.menu
import com.telroto.rd.desal.light.StandInLight
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirmwareTest {
    private val light = StandInLight()

    @Test
    fun infoShowsAppAndFirmwareVersions() {
        val main = AppRun.start()!!
        main.menu(R.id.action_info)
        assertTrue(AppRun.dialogTexts().containsAll(listOf("APP Version: 1.4.1 (b0)", "FW Version: 1.0")))
    }

    @Test
    fun updateSendsTheImageInOrder() {
        val main = AppRun.startConnected(light)
        val before = light.packets.size
        main.menu(R.id.action_fw_update)
        // One send period is enough, because each completed write posts the next packet at once.
        AppRun.idle(MainActivity.SEND_PERIOD)
        val image = main.assets.open("firmware.bin").readBytes()
        val sent = light.packets.drop(before)
        // A 16-byte header and one 128-byte page, so the bundled image is 144 bytes long.
        assertEquals(listOf(16, 128), sent.map { it.size })
        assertArrayEquals(image, sent.reduce { a, b -> a + b })
    }

    @Test
    fun updateWithoutALightShowsANotice() {
        val main = AppRun.start()!!
        main.menu(R.id.action_fw_update)
        // Without a connection, nothing is queued and a notice opens in its place.
        assertTrue(AppRun.dialogTexts().contains("Not connected"))
    }
}
