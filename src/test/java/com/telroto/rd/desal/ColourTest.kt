/*
 * Checks the colour conversions of a MainActivity built with a plain constructor, so no lifecycle
 * or layout is involved. Conversions that write into an array are wrapped to return fresh arrays.
 * Chromaticities are compared with a tolerance, and RGB results exactly or by range.
 */
package com.telroto.rd.desal

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColourTest {
    private val main = MainActivity()

    private fun rgbToXy(r: Int, g: Int, b: Int) = FloatArray(2).also { main.convertRgbToXy(intArrayOf(r, g, b), it) }

    private fun hsiToRgb(h: Int, s: Int, i: Int) = IntArray(3).also { main.convertHsiToRgb(intArrayOf(h, s, i), it) }

    /**
     * The extra 0.005 keeps toInt from truncating one unit off a float just under a whole number.
     * For gm 0 it gives 128.5, so code 128 and g = 0; for gm 1 it gives 228.5, so code 228 and g =
     * 1.
     */
    private fun cctToXy(cct: Float, gm: Float) =
        FloatArray(2).also { main.convertCctToXy(cct, ((1.005f + gm) * 100 + 28).toInt().toChar(), it) }

    private fun assertXy(x: Float, y: Float, xy: FloatArray, tolerance: Float = 0.002f) {
        assertEquals(x, xy[0], tolerance)
        assertEquals(y, xy[1], tolerance)
    }

    @Test
    fun rgbToXyGivesWhitePointAndPrimaries() {
        assertXy(0.3127f, 0.3290f, rgbToXy(255, 255, 255))
        // Black has an X+Y+Z sum of zero, so it takes the D65 fallback rather than dividing by
        // zero.
        assertXy(0.3127f, 0.3290f, rgbToXy(0, 0, 0))
        assertXy(0.64f, 0.33f, rgbToXy(255, 0, 0))
        assertXy(0.30f, 0.60f, rgbToXy(0, 255, 0))
        assertXy(0.15f, 0.06f, rgbToXy(0, 0, 255))
    }

    @Test
    fun xyToRgbScalesByIntensityAndClamps() {
        assertArrayEquals(intArrayOf(255, 255, 255), main.convertCIExyToRGB(0.3127f, 0.3290f, 100f))
        assertArrayEquals(intArrayOf(255, 255, 255), main.convertCIExyToRGB(0.3127f, 0.3290f, 100))
        // An intensity of 21.4 is a linear level of 0.214, which sRGB encoding brings to about
        // 0.500, so about 128 on each channel.
        val half = main.convertCIExyToRGB(0.3127f, 0.3290f, 21.4f)
        assertTrue(half.all { it in 126..130 })
        val red = main.convertCIExyToRGB(0.64f, 0.33f, 100f)
        assertTrue(red[0] == 255 && red[1] < 5 && red[2] < 5)
        // When y is zero, the function returns black before it divides by y.
        assertArrayEquals(intArrayOf(0, 0, 0), main.convertCIExyToRGB(0.3f, 0f, 100f))
    }

    @Test
    fun hsiToRgbFollowsTheHueSectors() {
        assertArrayEquals(intArrayOf(255, 0, 0), hsiToRgb(0, 100, 100))
        assertArrayEquals(intArrayOf(0, 255, 0), hsiToRgb(120, 100, 100))
        assertArrayEquals(intArrayOf(0, 0, 255), hsiToRgb(240, 100, 100))
        // A hue of 360 wraps to 0, so it gives pure red again.
        assertArrayEquals(intArrayOf(255, 0, 0), hsiToRgb(360, 100, 100))
        // With no saturation, every channel is the intensity: 0.5 * 255 = 127.5, rounded to 128.
        assertArrayEquals(intArrayOf(128, 128, 128), hsiToRgb(200, 0, 50))
        // Hue 180 is in sector 1 at 60 degrees. Low is 0, high is 0.25 * 1.5 = 0.375 on green, and
        // the rest, 0.375, is on blue, so both give 96.
        assertArrayEquals(intArrayOf(0, 96, 96), hsiToRgb(180, 100, 25))
    }

    @Test
    fun cctFollowsThePlanckianLocusAndGmMovesOffIt() {
        assertXy(0.3135f, 0.3237f, cctToXy(6500f, 0f))
        assertXy(0.4476f, 0.4074f, cctToXy(2856f, 0f), 0.003f)
        assertXy(0.2807f, 0.2884f, cctToXy(10000f, 0f))
        val green = cctToXy(5600f, 1f)
        val magenta = cctToXy(5600f, -1f)
        val locus = cctToXy(5600f, 0f)
        // A gm of plus or minus 1 must move y by more than 0.01 on each side of the locus, in
        // opposite directions.
        assertTrue(green[1] > locus[1] + 0.01f && magenta[1] < locus[1] - 0.01f)
    }
}
