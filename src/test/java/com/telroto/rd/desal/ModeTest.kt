package com.telroto.rd.desal

import android.graphics.Rect
import android.text.InputType
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.telroto.rd.desal.AppRun.click
import com.telroto.rd.desal.AppRun.menu
import com.telroto.rd.desal.AppRun.revisit
import com.telroto.rd.desal.AppRun.screen
import com.telroto.rd.desal.AppRun.text
import com.telroto.rd.desal.AppRun.type
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.data.ColorGel
import com.telroto.rd.desal.fragment.CIE1931ModeFragment
import com.telroto.rd.desal.light.StandInLight
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ModeTest {
    private val light = StandInLight()

    /**
     * Takes the first 8 bytes of the newest packet, which is slot 0 of the multi-slot packet (the
     * slots are 8 bytes wide, as SendTest shows).
     */
    private fun command() = light.packets.last().copyOf(8)

    /**
     * Reads a SeekBar's progress by id on the activity, so bar values can be asserted directly.
     */
    private fun MainActivity.progress(id: Int) = findViewById<SeekBar>(id).progress

    /** Touches a view at a point on the screen. */
    private fun touch(view: View, x: Float, y: Float) {
        // Down and event time are both set to the current uptime, so the event looks like a fresh
        // press.
        val now = SystemClock.uptimeMillis()
        // Sends only an ACTION_DOWN event with no UP, so the screen must act on the press alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        // Waits one send period so that any command triggered by the touch reaches the light
        // before the caller reads the packets.
        AppRun.idle(MainActivity.SEND_PERIOD)
    }

    /**
     * Fills a new Rect with the view's visible bounds in screen coordinates, which the touch
     * offsets are built on.
     */
    private fun screenRect(view: View) = Rect().also { view.getGlobalVisibleRect(it) }

    @Test
    fun cctTypedValueIsSentAndKept() {
        val main = AppRun.startConnected(light)
        main.click(R.id.fragment_lobby_mode_cct)
        main.click(R.id.fragment_cct_mode_cct_text)
        main.type(R.id.editTextCCT, "5600")
        assertArrayEquals(byteArrayOf(0x32, 0x15, 0xE0.toByte(), 0x80.toByte(), 100, 0, 0, 0), command())
        // Typing 5600 K must also update the chromaticity readouts, which the test expects near x
        // 0.330 and y 0.339.
        assertEquals(0.330f, main.text(R.id.fragment_cct_mode_x_text).toFloat(), 0.002f)
        assertEquals(0.339f, main.text(R.id.fragment_cct_mode_y_text).toFloat(), 0.002f)
        main.click(R.id.fragment_cct_mode_cct_text)
        main.type(R.id.editTextCCT, "12000")
        // 12000 is not accepted, so the shown CCT stays at the last good value of 5600.
        assertEquals("5600", main.text(R.id.fragment_cct_mode_cct_text))
        main.click(R.id.fragment_cct_mode_cct_text)
        main.type(R.id.editTextCCT, "99999999999")
        // A number too big for an Int is rejected the same way and does not throw.
        assertEquals("5600", main.text(R.id.fragment_cct_mode_cct_text))
        main.click(R.id.fragment_cct_mode_gm_text)
        // The GM field reuses the CCT edit box, so the test checks that this box now accepts a
        // sign and a decimal point.
        val signedDecimal = InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
        assertEquals(signedDecimal, main.findViewById<EditText>(R.id.editTextCCT).inputType and signedDecimal)
        main.type(R.id.editTextCCT, "-0.25")
        // At GM 0, byte 3 was 0x80 (128, which is 100 + 28). After GM -0.25 the test expects 75 +
        // 28.
        assertEquals(75 + 28, command()[3].toInt())

        main.revisit(R.id.fragment_lobby_mode_cct)
        assertEquals("5600", main.text(R.id.fragment_cct_mode_cct_text))
        assertEquals("-0.25", main.text(R.id.fragment_cct_mode_gm_text))
        // Once a value has changed, the action bar's save item is visible.
        assertTrue(main.actionBarMenu!!.findItem(R.id.action_save).isVisible)
        main.menu(R.id.action_save)
        val summary = AppRun.dialogTexts()
        // The save dialog's texts must include the current CCT and the "Save Config" label.
        assertTrue(summary.any { it.contains("CCT: 5600") } && summary.contains("Save Config"))
    }

    @Test
    fun rgbTypedValueIsSentShownAndKept() {
        val main = AppRun.startConnected(light)
        main.click(R.id.fragment_lobby_mode_rgb)
        main.click(R.id.fragment_rgb_mode_r_text)
        main.type(R.id.editTextRGB, "255")
        // A full red channel must produce exactly the command that BLEPacket builds for (255, 0,
        // 0).
        assertArrayEquals(BLEPacket.cmdModeRgb(0xFF.toByte(), 0, 0), command())
        // Pure red maps to the sRGB red primary, shown to three decimals as 0.640 and 0.330.
        assertEquals("0.640", main.text(R.id.fragment_rgb_mode_x_text))
        assertEquals("0.330", main.text(R.id.fragment_rgb_mode_y_text))
        main.click(R.id.fragment_rgb_mode_g_text)
        main.type(R.id.editTextRGB, "256")
        // 256 is out of the 0 to 255 range and is ignored, so the green bar stays at 0.
        assertEquals(0, main.progress(R.id.fragment_rgb_mode_g_bar))
        main.click(R.id.fragment_rgb_mode_b_text)
        main.type(R.id.editTextRGB, "99999999999")
        assertEquals(0, main.progress(R.id.fragment_rgb_mode_b_bar))

        main.revisit(R.id.fragment_lobby_mode_rgb)
        // After the revisit, only the accepted red value is restored.
        assertEquals(255, main.progress(R.id.fragment_rgb_mode_r_bar))
    }

    @Test
    fun cieChartTouchPicksXyAndIsKept() {
        val main = AppRun.startConnected(light)
        main.click(R.id.fragment_lobby_mode_cie1931)
        // The fragment is used directly to read its chart geometry (viewOrigin, viewInterval) and
        // its stored _x and _y.
        val cie = main.screen() as CIE1931ModeFragment
        val chart = main.findViewById<View>(R.id.fragment_cie1931_mode_cie1931)
        val rect = screenRect(chart)
        // x 0.4 and y 0.5 on the chart's axes.
        touch(chart, rect.left + cie.viewOrigin.x + 4 * cie.viewInterval.x, rect.top + cie.viewOrigin.y - 5 * cie.viewInterval.y)
        assertEquals(0.4f, main.text(R.id.fragment_cie1931_mode_x_text).toFloat(), 0.01f)
        assertEquals(0.5f, main.text(R.id.fragment_cie1931_mode_y_text).toFloat(), 0.01f)
        // The sent command uses the fragment's stored coordinates and the default intensity of
        // 100.
        assertArrayEquals(BLEPacket.cmdModeXy(cie._x, cie._y, 100), command())
        // The command is kept so the next touch, which lands off the chart, can be checked to
        // leave it unchanged.
        val inside = command()
        // This point is 40 px right of the chart's visible bounds, so the touch must change
        // neither the readout nor the command.
        touch(chart, rect.right + 40f, rect.top + 1f)
        assertEquals(0.4f, main.text(R.id.fragment_cie1931_mode_x_text).toFloat(), 0.01f)
        assertArrayEquals(inside, command())
        // The cursor position converted back to CIE xy must match the stored value within 0.01,
        // which keeps the cursor and the data in step.
        val picked = cie.cursorPositionToCIExy(cie.cursorPosition())
        assertEquals(cie._x, picked.x, 0.01f)
        assertEquals(cie._y, picked.y, 0.01f)

        // Setting progress in code still fires the bar's listener, so after one send period byte 5
        // carries the new intensity of 40.
        main.findViewById<SeekBar>(R.id.fragment_cie1931_mode_isi_bar).progress = 40
        AppRun.idle(MainActivity.SEND_PERIOD)
        assertEquals(40, command()[5].toInt())
        main.click(R.id.fragment_cie1931_mode_x_text)
        main.type(R.id.fragment_cie1931_mode_editText, "0.85")
        // The test checks only that the readout agrees with the stored _x. The later revisit check
        // still expects about 0.4, so 0.85 does not take effect.
        assertEquals(cie._x, main.text(R.id.fragment_cie1931_mode_x_text).toFloat(), 0.0005f)
        main.click(R.id.fragment_cie1931_mode_y_text)
        main.type(R.id.fragment_cie1931_mode_editText, "0.45")
        // The y value of 0.45 is accepted, and the intensity of 40 set earlier is kept in the
        // command.
        assertArrayEquals(BLEPacket.cmdModeXy(cie._x, 0.45f, 40), command())
        main.click(R.id.fragment_cie1931_mode_y_text)
        // "0.4." does not parse as a number, so y keeps 0.450, which is shown with three decimals.
        main.type(R.id.fragment_cie1931_mode_editText, "0.4.")
        assertEquals("0.450", main.text(R.id.fragment_cie1931_mode_y_text))

        main.revisit(R.id.fragment_lobby_mode_cie1931)
        assertEquals(0.4f, main.text(R.id.fragment_cie1931_mode_x_text).toFloat(), 0.01f)
        assertEquals("0.450", main.text(R.id.fragment_cie1931_mode_y_text))
        assertEquals(40, main.progress(R.id.fragment_cie1931_mode_isi_bar))
    }

    @Test
    fun hsiWheelTouchSetsHueAndSaturation() {
        val main = AppRun.startConnected(light)
        main.click(R.id.fragment_lobby_mode_hsi)
        // Waits one send period after opening HSI so the wheel is laid out before its bounds are
        // read.
        AppRun.idle(MainActivity.SEND_PERIOD)
        val wheel = main.findViewById<View>(R.id.fragment_hsi_mode_img)
        val rect = screenRect(wheel)
        // Right of the centre, half way to the rim: hue 90, saturation 50.
        touch(wheel, rect.exactCenterX() + rect.width() * 0.955f / 4, rect.exactCenterY())
        assertEquals(90, main.progress(R.id.fragment_hsi_mode_h_bar))
        assertEquals(50, main.progress(R.id.fragment_hsi_mode_s_bar))
        // The wheel touch sends hue 90 and saturation 50 with the default intensity of 100.
        assertArrayEquals(BLEPacket.cmdModeHsi(90, 50, 100), command())
        main.click(R.id.fragment_hsi_mode_i_text)
        main.type(R.id.editTextHSI, "80")
        main.click(R.id.fragment_hsi_mode_h_text)
        // A hue of 400 is out of range and is dropped, and so is the overlong saturation that
        // follows.
        main.type(R.id.editTextHSI, "400")
        main.click(R.id.fragment_hsi_mode_s_text)
        main.type(R.id.editTextHSI, "99999999999")
        // Only the intensity change to 80 reaches the light. Hue and saturation stay at 90 and 50.
        assertArrayEquals(BLEPacket.cmdModeHsi(90, 50, 80), command())
        // The xy readout follows the HSI colour, and the test expects x above 0.3 for this hue.
        assertTrue(main.text(R.id.fragment_hsi_mode_x_text).toFloat() > 0.3f)

        main.revisit(R.id.fragment_lobby_mode_hsi)
        assertEquals(90, main.progress(R.id.fragment_hsi_mode_h_bar))
        assertEquals(80, main.progress(R.id.fragment_hsi_mode_i_bar))
    }

    @Test
    fun gelSelectionSendsItsGelCommand() {
        val main = AppRun.startConnected(light)
        main.click(R.id.fragment_lobby_mode_gel)
        // Spinner entry 1 selects the series whose grid size equals LEE_GEL_LIST.
        main.findViewById<Spinner>(R.id.fragment_gel_mode_spinner).setSelection(1)
        AppRun.idle(MainActivity.SEND_PERIOD)
        val grid = main.findViewById<RecyclerView>(R.id.fragment_gel_mode_recycler)
        assertEquals(ColorGel.LEE_GEL_LIST.size, grid.adapter!!.itemCount)
        // A click on the third cell picks gel index 2, which is sent with its list x and y and the
        // default power of 50.
        grid.getChildAt(2).performClick()
        AppRun.idle(MainActivity.SEND_PERIOD)
        val gel = ColorGel.LEE_GEL_LIST[2]
        assertArrayEquals(BLEPacket.cmdModeLeeGel(2, gel.x, gel.y, 50), command())
        main.findViewById<SeekBar>(R.id.fragment_gel_mode_pwr_bar).progress = 70
        AppRun.idle(MainActivity.SEND_PERIOD)
        // A power change resends the same gel with the new power.
        assertArrayEquals(BLEPacket.cmdModeLeeGel(2, gel.x, gel.y, 70), command())

        main.revisit(R.id.fragment_lobby_mode_gel)
        // The revisit resends the kept gel command unchanged.
        assertArrayEquals(BLEPacket.cmdModeLeeGel(2, gel.x, gel.y, 70), command())
        assertEquals(1, main.findViewById<Spinner>(R.id.fragment_gel_mode_spinner).selectedItemPosition)
        // The selected gel's cell is marked through its ImageButton's hovered state.
        assertTrue(main.findViewById<RecyclerView>(R.id.fragment_gel_mode_recycler).getChildAt(2)
            .findViewById<ImageButton>(R.id.fragment_gel_mode_it_bk).isHovered)
        // Another series clears the selection: power alone is sent, with no gel.
        main.findViewById<Spinner>(R.id.fragment_gel_mode_spinner).setSelection(0)
        AppRun.idle(MainActivity.SEND_PERIOD)
        main.findViewById<SeekBar>(R.id.fragment_gel_mode_pwr_bar).progress = 40
        AppRun.idle(MainActivity.SEND_PERIOD)
        // The command is built with the Rosco gel builder, with index -1 and zero coordinates.
        assertArrayEquals(BLEPacket.cmdModeRoscoGel(-1, 0f, 0f, 40), command())
    }

    @Test
    fun effectSelectionAndZeroSpeedToggle() {
        val main = AppRun.startConnected(light)
        main.click(R.id.fragment_lobby_mode_effect)
        val grid = main.findViewById<RecyclerView>(R.id.fragment_effect_mode_recycler)
        // The effect grid has 21 entries, and the entry at index 2 is "Candle".
        assertEquals(21, grid.adapter!!.itemCount)
        assertEquals("Candle", grid.getChildAt(2).findViewById<TextView>(R.id.fragment_effect_mode_it_name).text.toString())
        grid.getChildAt(3).performClick()
        AppRun.idle(MainActivity.SEND_PERIOD)
        // The first click on effect 3 sends it with speed 50 and power 100.
        assertArrayEquals(BLEPacket.cmdModeEffect(3, 50, 100), command())
        grid.getChildAt(3).performClick()
        AppRun.idle(MainActivity.SEND_PERIOD)
        // A second click on the same cell keeps the effect but sets the speed to 0, and the cell
        // stays selected.
        assertArrayEquals(BLEPacket.cmdModeEffect(3, 0, 100), command())
        assertTrue(grid.getChildAt(3).findViewById<ImageButton>(R.id.fragment_effect_mode_it_bk).isSelected)

        main.revisit(R.id.fragment_lobby_mode_effect)
        // On revisit, the zero speed is restored to the speed bar and the cell is still marked
        // through hovered.
        assertEquals(0, main.progress(R.id.fragment_effect_mode_spd_bar))
        val cell = main.findViewById<RecyclerView>(R.id.fragment_effect_mode_recycler).getChildAt(3)
        assertTrue(cell.findViewById<ImageButton>(R.id.fragment_effect_mode_it_bk).isHovered)
    }

    @Test
    @Config(qualifiers = "de")
    fun commaDecimalLocaleEntriesAreRead() {
        val main = AppRun.startConnected(light)
        main.click(R.id.fragment_lobby_mode_cct)
        main.click(R.id.fragment_cct_mode_gm_text)
        // An empty entry is submitted first. The test only needs it not to break the next entry.
        main.type(R.id.editTextCCT, "")
        main.click(R.id.fragment_cct_mode_gm_text)
        main.type(R.id.editTextCCT, "-0,25")
        // The GM value typed with a comma is kept and shown exactly as typed.
        assertEquals("-0,25", main.text(R.id.fragment_cct_mode_gm_text))

        main.revisit(R.id.fragment_lobby_mode_cie1931)
        main.click(R.id.fragment_cie1931_mode_x_text)
        main.type(R.id.fragment_cie1931_mode_editText, "0,5")
        // The x value is shown back to three decimals with the locale's comma.
        assertEquals("0,500", main.text(R.id.fragment_cie1931_mode_x_text))
        // Typing x alone sends 0.5, together with the screen's starting y of 0.3 and intensity of
        // 100.
        assertArrayEquals(BLEPacket.cmdModeXy(0.5f, 0.3f, 100), command())
    }
}
