/*
 * Robolectric tests for scripts, covering the script mode grid, the manager list of scripts, the
 * editor of a script's elements and the editor of a single element. Navigation goes through small
 * helpers: open clicks a list row, longPress calls the list's long-press listener, and back
 * presses back. Each helper then lets the main looper run. twoScripts builds the shared starting
 * state, which the later tests extend. The tests check the list row texts, the commands sent when
 * a script is played or written, and that bad names and bad values are rejected.
 */
package com.telroto.rd.desal

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.telroto.rd.desal.AppRun.click
import com.telroto.rd.desal.AppRun.screen
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.data.ScriptData
import com.telroto.rd.desal.fragment.ScriptEditorFragment
import com.telroto.rd.desal.fragment.ScriptElementEditorFragment
import com.telroto.rd.desal.light.StandInLight
import com.telroto.rd.desal.util.UPRAlert
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScriptTest {
    private val light = StandInLight()

    private fun MainActivity.rows(id: Int): List<String> {
        val adapter = findViewById<ListView>(id).adapter
        // Uses each adapter item's toString, which is the row label the tests compare.
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun MainActivity.open(list: Int, row: Int) {
        // Passes a null view, so the click relies only on the row position.
        findViewById<ListView>(list).performItemClick(null, row, 0)
        AppRun.idle(MainActivity.SEND_PERIOD)
    }

    private fun MainActivity.longPress(list: Int, row: Int) {
        val view = findViewById<ListView>(list)
        // Calls the list's long-press listener directly instead of simulating a long touch.
        view.onItemLongClickListener.onItemLongClick(view, view.getChildAt(row), row, 0)
        AppRun.idle()
    }

    private fun MainActivity.back() {
        onBackPressed()
        // Back can trigger sends and screen changes, so the helper waits a full send period.
        AppRun.idle(MainActivity.SEND_PERIOD)
    }

    /** Script screen, Manage, two scripts added, the first given one element. */
    private fun MainActivity.twoScripts() {
        click(R.id.fragment_lobby_mode_script)
        click(R.id.fragment_script_mode_btn_manage)
        // Each press of the manager FAB adds a new empty script, so two presses make two.
        click(R.id.fragment_script_manager_fab)
        click(R.id.fragment_script_manager_fab)
        open(R.id.fragment_script_manager_list, 0)
        // Adds one element to the first script before leaving its editor.
        click(R.id.fragment_script_editor_fab)
        back()
    }

    /** Types into the value dialog and presses apply. */
    private fun enterValue(text: String, float: Boolean = false) = AppRun.enterInDialog(
        if (float) R.id.alert_edit_text_editText_float else R.id.alert_edit_text_editText_int, text, R.id.alert_edit_text_btn_apply)

    @Test
    fun playSendsTheScriptAndKeepsSelectionAndPower() {
        val main = AppRun.startConnected(light)
        main.twoScripts()
        main.back()
        val grid = main.findViewById<RecyclerView>(R.id.fragment_script_mode_recycler)
        // The second grid cell is the second script, still named "Empty".
        assertEquals("Empty", grid.getChildAt(1).findViewById<TextView>(R.id.fragment_script_mode_it_name).text.toString())
        grid.getChildAt(1).performClick()
        AppRun.idle(MainActivity.SEND_PERIOD)
        // Playing the second cell sends script number 2, with 100 as the second argument and a
        // power of 100.
        assertArrayEquals(BLEPacket.cmdModeScriptPlay(2, 100, 100), light.packets.last().copyOf(8))
        main.findViewById<SeekBar>(R.id.fragment_script_mode_pwr_bar).progress = 30
        AppRun.idle(MainActivity.SEND_PERIOD)
        // A power change resends the play command with the new power of 30.
        assertArrayEquals(BLEPacket.cmdModeScriptPlay(2, 100, 30), light.packets.last().copyOf(8))

        main.back()
        main.click(R.id.fragment_lobby_mode_script)
        assertEquals(30, main.findViewById<SeekBar>(R.id.fragment_script_mode_pwr_bar).progress)
        // After leaving and returning, the power bar and the cell's hovered mark are both
        // restored.
        assertTrue(main.findViewById<RecyclerView>(R.id.fragment_script_mode_recycler).getChildAt(1).findViewById<View>(R.id.fragment_script_mode_it_bk).isHovered)
    }

    @Test
    fun managerAddsOpensAndRemovesScripts() {
        // Starts with no light connected, because this test only uses lists.
        val main = AppRun.start()!!
        main.twoScripts()
        // The bracketed suffix tracks the element count: only the first script was given an
        // element.
        assertEquals(listOf("01. Empty_[01]", "02. Empty_[00]"), main.rows(R.id.fragment_script_manager_list))
        main.open(R.id.fragment_script_manager_list, 1)
        assertTrue(main.screen() is ScriptEditorFragment)
        main.back()
        main.longPress(R.id.fragment_script_manager_list, 0)
        // Removing the first script renumbers the other one to 01.
        assertEquals(listOf("01. Empty_[00]"), main.rows(R.id.fragment_script_manager_list))
        main.back()
        main.click(R.id.fragment_script_mode_btn_manage)
        // The removal still holds after the script screen is left and reopened.
        assertEquals(listOf("01. Empty_[00]"), main.rows(R.id.fragment_script_manager_list))
    }

    @Test
    fun editorRenamesAddsOpensAndRemovesElements() {
        val main = AppRun.start()!!
        main.twoScripts()
        main.open(R.id.fragment_script_manager_list, 0)
        // A new element defaults to RGB 0/0/0 at intensity 100 and time 500.
        assertEquals(listOf("01. RGB -> R:0 G:0 B:0 I:100 T:500"), main.rows(R.id.fragment_script_editor_list))
        main.findViewById<EditText>(R.id.fragment_script_editor_editText).setText("Intro 1")
        main.back()
        // The name in the edit box is saved when the editor is left, and the manager row shows it.
        assertEquals("01. Intro 1_[01]", main.rows(R.id.fragment_script_manager_list)[0])
        main.open(R.id.fragment_script_manager_list, 0)
        main.findViewById<EditText>(R.id.fragment_script_editor_editText).setText("bad/name")
        main.back()
        // A name with a slash is rejected with a toast, and the earlier name is kept.
        assertEquals("Invalid input", ShadowToast.getTextOfLatestToast())
        assertEquals("01. Intro 1_[01]", main.rows(R.id.fragment_script_manager_list)[0])

        main.open(R.id.fragment_script_manager_list, 0)
        main.click(R.id.fragment_script_editor_fab)
        main.open(R.id.fragment_script_editor_list, 1)
        assertTrue(main.screen() is ScriptElementEditorFragment)
        main.back()
        // Removes the first element, which leaves only the one just added.
        main.longPress(R.id.fragment_script_editor_list, 0)
        assertEquals(1, main.rows(R.id.fragment_script_editor_list).size)
        main.back()
        // The script keeps its new name and its count of one element.
        assertEquals("01. Intro 1_[01]", main.rows(R.id.fragment_script_manager_list)[0])
    }

    @Test
    fun elementEditorResetsByModeAndChecksValues() {
        val main = AppRun.start()!!
        main.twoScripts()
        main.open(R.id.fragment_script_manager_list, 0)
        main.open(R.id.fragment_script_editor_list, 0)
        main.click(R.id.fragment_script_element_editor_parameter1_text)
        enterValue("40")
        // Pausing and resuming the activity must not lose the value just entered.
        AppRun.mainController.pause().resume()
        AppRun.idle(MainActivity.SEND_PERIOD)
        assertEquals("40", main.findViewById<TextView>(R.id.fragment_script_element_editor_parameter1_text).text.toString())
        main.findViewById<Spinner>(R.id.fragment_script_element_editor_color_mode_spinner).setSelection(2)
        AppRun.idle(MainActivity.SEND_PERIOD)
        // Spinner entry 2 switches the element to CIE1931 mode. The parameters reset to that
        // mode's defaults, so parameter 1 becomes 0.3 and its label becomes x.
        assertEquals("0.3", main.findViewById<TextView>(R.id.fragment_script_element_editor_parameter1_text).text.toString())
        assertEquals("x", main.findViewById<TextView>(R.id.fragment_script_element_editor_text1).text.toString())

        main.click(R.id.fragment_script_element_editor_intensity_text)
        enterValue("150")
        // An intensity of 150 is out of range, so the toast appears and 100 is kept.
        assertEquals("Invalid input", ShadowToast.getTextOfLatestToast())
        assertEquals("100", main.findViewById<TextView>(R.id.fragment_script_element_editor_intensity_text).text.toString())
        main.click(R.id.fragment_script_element_editor_intensity_text)
        // A lone minus sign is also rejected.
        enterValue("-")
        main.click(R.id.fragment_script_element_editor_intensity_text)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.alert_edit_text_editText_int).run {
            setText(".")
            // This case submits "." through the keyboard's Done action instead of the apply
            // button, and it is rejected too.
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        assertEquals("100", main.findViewById<TextView>(R.id.fragment_script_element_editor_intensity_text).text.toString())
        main.click(R.id.fragment_script_element_editor_intensity_text)
        enterValue("80")
        main.click(R.id.fragment_script_element_editor_parameter2_text)
        enterValue("0.45", float = true)
        main.back()
        // The row combines the reset x of 0.3 with the new y of 0.45 and intensity of 80.
        assertEquals("01. CIE1931 -> x:0.3 y:0.45 I:80 T:500", main.rows(R.id.fragment_script_editor_list)[0])
    }

    @Test
    fun writeSendsTheScriptFileInOrder() {
        val main = AppRun.startConnected(light)
        main.twoScripts()
        main.open(R.id.fragment_script_manager_list, 1)
        // Gives the second script an element too, so both scripts now hold one.
        main.click(R.id.fragment_script_editor_fab)
        main.back()
        main.back()
        // Only the packets sent by the write are checked, so the count beforehand is kept.
        val before = light.packets.size
        main.click(R.id.fragment_script_mode_btn_write)
        AppRun.idle(MainActivity.SEND_PERIOD)

        val sent = light.packets.drop(before)
        // The write sends one 16-byte packet and then two 128-byte packets, in that order.
        assertEquals(listOf(16, 128, 128), sent.map { it.size })
        // The three packets are joined back into one byte array so ScriptData can parse it as a
        // single script file.
        val file = ScriptData(sent.reduce { a, b -> a + b })
        assertTrue(file.isValid)
        assertEquals("Empty", file.name)
        // Byte 1 of the parsed commands runs 0 and then 1, which matches the order they were sent
        // in.
        assertEquals(listOf(0, 1), file.cmds.map { it[1].toInt() })
        // When the write finishes, the progress bar shows 100 and the progress dialog has closed.
        assertEquals(100, UPRAlert.progressBar!!.progress)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
