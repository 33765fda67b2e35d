package com.telroto.rd.desal

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.support.v4.app.Fragment
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.telroto.rd.desal.light.StandInLight
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Runs the app as a user does, from SplashActivity. Robolectric is the host: where the system
 * would answer the permission prompt or start the next activity, this does it.
 */
object AppRun {
    lateinit var splash: SplashActivity
    /** MainActivity's lifecycle, for pausing, resuming or recreating it as the system does. */
    lateinit var mainController: ActivityController<MainActivity>

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Presses OK on the rationale dialog and answers the system prompt; returns MainActivity when
     * the splash starts it, else null.
     */
    fun start(grant: Boolean = true): MainActivity? {
        // A device's external storage holds Android/data, where apps keep their folders.
        File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs()
        splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(splash).lastRequestedPermission
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        idle(SPLASH_MS)
        // The first started intent is the system's permission prompt.
        val intents = generateSequence { shadowOf(splash).nextStartedActivity }
        val intent = intents.firstOrNull { it.component?.className == MainActivity::class.java.name } ?: return null
        mainController = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible()
        idle()
        return mainController.get()
    }

    fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Every text shown in the dialog on top. */
    fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog().window!!.decorView.texts()

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    fun MainActivity.screen(): Fragment = supportFragmentManager.findFragmentById(R.id.main_container)!!

    fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    fun MainActivity.menu(id: Int) {
        shadowOf(this).clickMenuItem(id)
        idle()
    }

    /**
     * Taps a list row as a finger does: down and up on its centre.
     */
    fun tap(list: ViewGroup, row: Int) {
        val child = list.getChildAt(row)
        val x = child.left + child.width / 2f
        val y = child.top + child.height / 2f
        val now = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * Starts the app with the stand-in light in range, connects to it from the BLE controller
     * screen, and comes back to the lobby.
     */
    fun startConnected(light: StandInLight = StandInLight()): MainActivity {
        light.install(RuntimeEnvironment.getApplication())
        val main = start()!!
        main.menu(R.id.action_ble)
        main.click(R.id.fragment_ble_controller_btn1)
        idle(SCAN_MS)
        tap(main.findViewById(R.id.fragment_ble_scanner_recycler), 0)
        main.onBackPressed()
        main.onBackPressed()
        idle()
        return main
    }

    /** Types into a field and presses Done on the keyboard. */
    fun MainActivity.type(id: Int, text: String) {
        val field = findViewById<EditText>(id)
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle(MainActivity.SEND_PERIOD)
    }

    /** Types into a field of the dialog on top and presses one of its buttons. */
    fun enterInDialog(field: Int, text: String, button: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(field).setText(text)
        dialog.findViewById<View>(button).performClick()
        idle()
    }

    /** Leaves the screen and opens it again from the lobby. */
    fun MainActivity.revisit(lobbyButton: Int) {
        onBackPressed()
        idle()
        click(lobbyButton)
        idle(MainActivity.SEND_PERIOD)
    }

    fun MainActivity.bar(id: Int, value: Int) {
        findViewById<SeekBar>(id).progress = value
        idle(MainActivity.SEND_PERIOD)
    }

    fun MainActivity.slots() = findViewById<RecyclerView>(R.id.fragment_ble_controller_recycler)

    /** A tap on a grid cell, then a frame for the grid to lay out again. */
    fun tapCell(grid: RecyclerView, i: Int, long: Boolean = false) {
        if (long) grid.getChildAt(i).performLongClick() else grid.getChildAt(i).performClick()
        idle(MainActivity.SEND_PERIOD)
    }

    /** Group control on, slots 1 and 2 selected, slot 2 locked after it got a CCT command. */
    fun MainActivity.groupWithLockedSlot() {
        menu(R.id.action_ble)
        click(R.id.fragment_ble_controller_sw1)
        idle(MainActivity.SEND_PERIOD)
        tapCell(slots(), 0)
        tapCell(slots(), 1)
        onBackPressed()
        click(R.id.fragment_lobby_mode_cct)
        bar(R.id.fragment_cct_mode_cct_bar, 5600 - 2800)
        onBackPressed()
        menu(R.id.action_ble)
        idle(MainActivity.SEND_PERIOD)
        tapCell(slots(), 1, long = true)
        onBackPressed()
        click(R.id.fragment_lobby_mode_rgb)
        bar(R.id.fragment_rgb_mode_r_bar, 200)
    }

    const val SPLASH_MS = 500L
    const val SCAN_MS = 2000L
}
