package com.telroto.rd.desal

import android.graphics.Bitmap
import android.graphics.Canvas
import com.telroto.rd.desal.light.StandInLight
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here (not part of the tests): puts the stand-in light
 * in range, starts the app from SplashActivity as a user does, and writes a screenshot of the screen
 * it lands on to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        StandInLight().install(RuntimeEnvironment.getApplication())
        val decor = AppRun.start()!!.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
