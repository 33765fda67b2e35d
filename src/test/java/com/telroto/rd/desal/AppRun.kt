package com.telroto.rd.desal

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * Runs the app as a user does, from SplashActivity. Robolectric is the host: where the system
 * would answer the permission prompt or start the next activity, this does it.
 */
object AppRun {
    lateinit var splash: SplashActivity

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Presses OK on the rationale dialog and answers the system prompt; returns MainActivity when
     * the splash starts it, else null.
     */
    fun start(grant: Boolean = true): MainActivity? {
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
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible().get()
        idle()
        return main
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

    const val SPLASH_MS = 500L
}
