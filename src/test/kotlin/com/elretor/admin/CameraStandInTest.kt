/*
 * Checks that an image file set with showCamera reaches the scanning screen as a camera frame. A
 * 480×480 PNG of four coloured quadrants is written and the screen is opened from a NEET portal
 * query. The frame it shows is then sampled to confirm each quadrant sits where a quarter
 * clockwise turn puts it.
 */
package com.elretor.admin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CameraStandInTest {
    @Test
    fun aFrameOfTheCameraImageReachesTheScreen() {
        // four light quadrants (too light to be read as marks): top-left, top-right, bottom-left, bottom-right
        val colours = intArrayOf(0xFFF0A0A0.toInt(), 0xFFA0F0A0.toInt(), 0xFFA0A0F0.toInt(), 0xFFF0F0A0.toInt())
        val image = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        colours.forEachIndexed { i, c ->
            val x = (i % 2) * 240f; val y = (i / 2) * 240f
            canvas.drawRect(x, y, x + 240, y + 240, Paint().apply { color = c })
        }
        val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        showCamera(file)
        try {
            val screen = startFromPortal("""{"testName":"T1","branch":"B1","level":"L1","course_type":"NEET","paper":"P1"}""") as CameraActivity200Questions
            val first = screen.cameraBitmap.value
            // The bitmap held at start is not taken as a frame; only a later, different bitmap is
            // sampled.
            assertTrue(idleUntil { screen.cameraBitmap.value !== first })
            val shown = screen.cameraBitmap.value
            // the screen turns the frame a quarter clockwise: top-left goes to top-right, and so on
            val expected = mapOf(0 to 1, 1 to 3, 3 to 2, 2 to 0)
            for ((from, to) in expected) {
                // Samples the centre of quadrant to; for to = 3 that point is three quarters of
                // the width across and three quarters of the height down.
                val seen = shown.getPixel((to % 2) * shown.width / 2 + shown.width / 4, (to / 2) * shown.height / 2 + shown.height / 4)
                for (shift in intArrayOf(16, 8, 0)) {
                    // Shifts of 16, 8 and 0 pick the red, green and blue bytes, and each must be
                    // within 11 of the drawn colour.
                    assertTrue(abs((seen shr shift and 255) - (colours[from] shr shift and 255)) < 12)
                }
            }
            screen.finish()
        } finally {
            System.clearProperty("elretor.camera.image")
        }
    }
}
