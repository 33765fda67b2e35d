/*
 * Robolectric tests for recipe files, which are CSV files in the app's Recipe folder on external
 * storage. Saving writes a header and then one row for each of the 16 slots, and refuses an empty
 * name or a name already taken. Loading a file through the load screen refills the controller's
 * per-slot mode and selection maps and sends the slots to the light. Files with a wrong header,
 * too few rows or non-numeric fields are rejected with a toast. The load screen also deletes a
 * file on long press and lists nothing when the folder is missing.
 */
package com.telroto.rd.desal

import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.telroto.rd.desal.AppRun.groupWithLockedSlot
import com.telroto.rd.desal.AppRun.menu
import com.telroto.rd.desal.AppRun.screen
import com.telroto.rd.desal.ble.BLEPacket
import com.telroto.rd.desal.fragment.LoadFragment
import com.telroto.rd.desal.light.StandInLight
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecipeTest {
    private val light = StandInLight()
    /**
     * The path is recomputed on every access so that it follows the external storage directory of
     * the running test environment.
     */
    private val folder get() = File(Environment.getExternalStorageDirectory(), "Android/data/com.telroto.rd.desal/Recipe")
    /**
     * Each row, including the header, ends in a trailing comma.
     */
    private val header = "Mode,Parameter1,Parameter2,Parameter3,\n"

    /**
     * Types the name into the save dialog and presses Save As.
     */
    private fun saveAs(name: String) = AppRun.enterInDialog(R.id.menu_save_editText, name, R.id.menu_save_btn_SaveAs)

    @Test
    fun saveWritesTheSlotsAndGuardsNames() {
        val main = AppRun.startConnected(light)
        main.groupWithLockedSlot()
        main.menu(R.id.action_save_config)
        saveAs("")
        // An empty name writes nothing and only shows a toast.
        assertEquals("Please enter a recipe name", ShadowToast.getTextOfLatestToast())
        saveAs("stage")
        val rows = File(folder, "stage.csv").readLines()
        assertEquals(header.trim(), rows[0])
        // Slot rows use float text for every parameter. rows[1] holds the locked helper's RGB slot
        // and rows[2] its CCT slot.
        assertEquals("RGB,200.0,0.0,0.0,", rows[1])
        assertEquals("CCT,5600.0,0.0,100.0,", rows[2])
        // rows[16] is the last of the 16 slot rows. Empty slots are written with a mode of "null".
        assertEquals("null,0.0,0.0,0.0,", rows[16])

        main.menu(R.id.action_save_config)
        saveAs("stage")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("stage already exists", dialog.findViewById<TextView>(R.id.menu_save_message_text).text.toString())
        // Saving under a taken name does not overwrite the file. The dialog shows a message and an
        // Append button instead.
        assertEquals(View.VISIBLE, dialog.findViewById<Button>(R.id.menu_save_btn_append).visibility)
        assertEquals("Save As", dialog.findViewById<Button>(R.id.menu_save_btn_SaveAs).text.toString())
    }

    /** Group control on, one file in the recipe folder, and the load screen open on it. */
    private fun MainActivity.loadScreen(name: String, content: String): ListView {
        menu(R.id.action_ble)
        // Turns on the BLE controller's first switch, which the doc comment calls group control,
        // before any file is loaded.
        findViewById<View>(R.id.fragment_ble_controller_sw1).performClick()
        folder.mkdirs()
        File(folder, name).writeText(content)
        menu(R.id.action_load_config)
        return findViewById(R.id.fragment_load_list)
    }

    @Test
    fun loadRestoresSlotsAndSendsThem() {
        val main = AppRun.startConnected(light)
        val list = main.loadScreen("show.csv",
            header + "HSI,120.0,100.0,50.0,\n" + "null,0.0,0.0,0.0,\n".repeat(14) + "GEL_LEE,0.268,0.419,60.0,\n")
        assertEquals("show.csv", list.adapter.getItem(0))
        list.performItemClick(list.getChildAt(0), 0, 0)
        AppRun.idle(MainActivity.SEND_PERIOD)

        assertEquals("Loaded", ShadowToast.getTextOfLatestToast())
        assertFalse(main.screen() is LoadFragment)
        // The maps are keyed from 1. A "null" row loads as "NA", and the last row lands on key 16.
        assertEquals(mapOf(1 to "HSI", 2 to "NA", 16 to "GEL_LEE"), main.bleController.modeHashMap.filterKeys { it in setOf(1, 2, 16) })
        // Slots with a mode are selected and empty slots are not.
        assertTrue(main.bleController.selHashMap[16]!! && !main.bleController.selHashMap[2]!!)
        val packet = light.packets.last()
        assertArrayEquals(BLEPacket.cmdModeHsi(120, 100, 50), packet.copyOfRange(0, 8))
        // The Lee gel in slot 16 (bytes 120 to 127) is sent as an xy command with its x, its y and
        // a power of 60.
        assertArrayEquals(BLEPacket.cmdModeXy(0.268f, 0.419f, 60), packet.copyOfRange(120, 128))
        // The 14 empty slots between them are sent as zeros.
        assertArrayEquals(ByteArray(112), packet.copyOfRange(8, 120))
    }

    @Test
    fun wrongHeaderFailsAndLongPressDeletes() {
        val main = AppRun.startConnected(light)
        // The header is wrong and only two columns are used, so the file is rejected even with 20
        // rows.
        val list = main.loadScreen("notes.csv", "Name,Value,\n" + "x,1,\n".repeat(20))
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals("Load failed: not a recipe file", ShadowToast.getTextOfLatestToast())
        // A failed load leaves the user on the load screen.
        assertTrue(main.screen() is LoadFragment)

        // The long-press listener is called directly. It deletes the file and removes its entry
        // from the list.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
        assertFalse(File(folder, "notes.csv").exists())
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun shortOrNonNumericRecipesFailAndNoFolderListsNothing() {
        val main = AppRun.startConnected(light)
        folder.mkdirs()
        // short.csv has the right header but only one slot row.
        File(folder, "short.csv").writeText(header + "RGB,1.0,2.0,3.0,\n")
        // words.csv has the full 16 rows, but one field is "red", which is not a number.
        val list = main.loadScreen("words.csv", header + "HSI,120.0,100.0,50.0,\n" + "RGB,red,0.0,0.0,\n" +
            "null,0.0,0.0,0.0,\n".repeat(14))
        for (name in listOf("short.csv", "words.csv")) {
            // Each row is found by name, so the test does not rely on the order of the list.
            val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(list.getChildAt(row), row, 0)
            assertEquals("Load failed: not a recipe file", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(main.screen() is LoadFragment)
        // Neither failed load fills slot 1.
        assertNull(main.bleController.modeHashMap[1])

        main.onBackPressed()
        AppRun.idle()
        folder.deleteRecursively()
        // The folder path is replaced by an empty regular file, so there is no directory to list,
        // and the load list comes up empty.
        folder.writeText("")
        main.menu(R.id.action_load_config)
        assertEquals(0, main.findViewById<ListView>(R.id.fragment_load_list).adapter.count)
    }
}
