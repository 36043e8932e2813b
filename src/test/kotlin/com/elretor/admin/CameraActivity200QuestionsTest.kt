/*
 * Runs CameraActivity200Questions under Robolectric against drawn timing-grid sheets. draw writes
 * each sheet as a PNG and returns the answer list the page should get, and showCamera points the
 * camera at it. The test compares each script the web view evaluates with payload of that list.
 * The steps read one sheet, change an answer by tap, rescan over a blank sheet and read a second
 * sheet, in that order, since each nextScript waits for a script unlike the one before.
 */
package com.elretor.admin

import android.graphics.Color
import com.elretor.admin.sheets.TimingGridSheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraActivity200QuestionsTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "sheets200").apply { mkdirs() }

    /** Four columns of marks: a top corner, 19 rows (y 540..1440), the bottom corner as row 19. */
    private fun sheet() = TimingGridSheet(2000, (0..3).map { c ->
        val x = 200 + c * 1600 / 3.0
        (0..18).map { Point(x, 540.0 + 50 * it) } + Point(x, 1800.0)
    }).apply { (0..3).forEach { marker(Point(200 + it * 1600 / 3.0, 200.0)) } }

    /** Fills roll [roll] (7 digits) and [marks] (answer index to option) where the analyser looks; the page's list. */
    private fun draw(name: String, roll: String, marks: Map<Int, Int>): Pair<File, String> {
        val s = sheet()
        // Digit d of the t-th roll place sits at row position d/2 in column 0; the first digit 2
        // of the first sheet is at row 1.0, fraction 95/600.
        roll.forEachIndexed { t, d -> s.fill(s.bubble(0, (d - '0') * 0.5, (t * 42 + 95) / 600.0)) }
        marks.forEach { (a, o) -> s.fill(bubbleOf(s, a, o)) }
        // Row 0 holds the roll as a number and each answer row holds its option or nothing, so for
        // the first sheet rows.toString() starts "[[2024135], [0], [], ...".
        val rows = (0..200).map { a -> if (a == 0) listOf(roll.toInt()) else listOfNotNull(marks[a]) }
        return s.write(File(dir, name)) to rows.toString()
    }

    /** Answer [a], option [o]: column, row position and fraction as the analyser reads them. */
    private fun bubbleOf(s: TimingGridSheet, a: Int, o: Int): Point = when (a) {
        in 1..26 -> s.bubble(0, 5 + a * 0.5, (o * 45 + 130) / 600.0)
        in 27..52 -> s.bubble(0, 5 + (a - 26) * 0.5, 1 - ((3 - o) * 45 + 83) / 600.0)
        in 53..89 -> s.bubble(1, (a - 53) * 0.5, (o * 45 + 95) / 600.0)
        in 90..126 -> s.bubble(1, (a - 90) * 0.5, 1 - ((3 - o) * 45 + 90) / 600.0)
        in 127..163 -> s.bubble(2, (a - 127) * 0.5, (o * 45 + 98) / 600.0)
        else -> s.bubble(2, (a - 164) * 0.5, 1 - ((3 - o) * 45 + 90) / 600.0)
    }

    @After
    fun clear() { System.clearProperty("elretor.camera.image") }

    @Test
    fun readsTapsAndRereadsSheets() {
        val (first, sent1) = draw("first.png", "2024135", mapOf(1 to 0, 31 to 2, 53 to 3, 126 to 1, 136 to 2, 183 to 0))
        val (second, sent2) = draw("second.png", "7654321", mapOf(26 to 1, 52 to 3, 89 to 0, 127 to 2, 200 to 3))
        val blank = TimingGridSheet(2000, emptyList()).write(File(dir, "blank.png"))
        showCamera(first)
        val screen = startFromPortal("""{"testName":"T1","branch":"B1","level":"L","course_type":"NEET","paper":"P1"}""")
                as CameraActivity200Questions
        val web = webView(screen)
        assertEquals("https://omr-admin.example/OMRScannerApp?testName=T1&branch=B1&course_type=NEET&paper=P1", shadowOf(web).lastLoadedUrl)

        val script1 = nextScript(screen, null)
        assertEquals(payload(sent1), script1)
        val frame = screen.cameraBitmap.value
        screen.omrBubbles[0].let { p -> // marked: the shown frame differs from the clean one there
            val c = screen.srcWithOutBubbles!!.get(p.y, p.x).map { it.toInt() }
            // Channels 0 to 2 are taken as red, green and blue and channel 3 as alpha, so they can
            // be compared with the bitmap's ARGB pixel.
            assertNotEquals(Color.argb(c[3], c[0], c[1], c[2]), frame.getPixel(p.x, p.y))
        }

        // a tap on option 2 of answer 1 (drawn as option 0)
        fun column(name: String) = field<List<CameraActivity200Questions.OMRPoint>>(screen, name)
        val a = column("firstVerticalPoints"); val b = column("secondVerticalPoints")
        // Answer 1 lies at row position 5.5 (5 + 1 * 0.5), halfway between marks 5 and 6, and
        // option 2 lies at fraction (2 * 45 + 130) / 600 = 220/600 of the way from the first
        // column to the second, just as bubbleOf places it.
        val f = (2 * 45 + 130) / 600.0
        val ox = a[5].x + (a[6].x - a[5].x) * 0.5; val oy = a[5].y + (a[6].y - a[5].y) * 0.5
        val dx = b[5].x + (b[6].x - b[5].x) * 0.5; val dy = b[5].y + (b[6].y - b[5].y) * 0.5
        tap(screen, Point(ox + (dx - ox) * f, oy + (dy - oy) * f), frame.width)
        // The tapped option replaces the drawn option 0 rather than joining it.
        assertEquals(payload(sent1.replaceFirst("[[2024135], [0]", "[[2024135], [2]")), nextScript(screen, script1, 5))

        val page = bridge(screen) as CameraActivity200Questions.WebAppInterface
        val tapped = lastScript(screen)
        // While the blank sheet is shown, the camera must show new frames again after the rescan,
        // and no script may come within a second.
        assertEquals(3, framesShownAfterRescan(blank, { screen.cameraBitmap.value }) { page.startOMRScan("{}") })
        assertNull(nextScript(screen, tapped, 1))

        showCamera(second)
        assertEquals(payload(sent2), nextScript(screen, tapped))
        screen.finish()
    }
}
