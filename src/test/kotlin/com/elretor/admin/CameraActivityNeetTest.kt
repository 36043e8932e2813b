package com.elretor.admin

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
class CameraActivityNeetTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "sheetsNeet").apply { mkdirs() }

    /** Four columns of 26 marks (corners included), the inner two at 0.3 and 0.65 of the way across. */
    private fun sheet() = TimingGridSheet(2000, listOf(250.0, 700.0, 1225.0, 1750.0).map { x ->
        (0..25).map { Point(x, 250.0 + 60 * it) }
    })

    /** Roll [roll] (7 digits) and [marks] (answer index to option) where the analyser looks; the page's list. */
    private fun draw(name: String, roll: String, marks: Map<Int, Int>): Pair<File, String> {
        val s = sheet()
        roll.forEachIndexed { k, d -> s.fill(s.bubble(0, (d - '0') * 0.5, (k * 42 + 200) / 530.0)) }
        marks.forEach { (a, o) -> s.fill(bubbleOf(s, a, o)) }
        val rows = (0..200).map { a -> if (a == 0) listOf(roll.toInt()) else listOfNotNull(marks[a]) }
        return s.write(File(dir, name)) to rows.toString()
    }

    /** Answer [a], option [o]: columns 2-3 hold 1-100, columns 3-4 hold 101-200; row 17.5 is left out. */
    private fun bubbleOf(s: TimingGridSheet, a: Int, o: Int): Point {
        val c = if (a <= 100) 1 else 2
        val n = (a - 1) % 100 + 1
        return if (n <= 50) s.bubble(c, if (n <= 35) (n - 1) / 2.0 else n / 2.0, (o * 45 + 140) / 635.0)
        else s.bubble(c, if (n <= 85) (n - 51) / 2.0 else (n - 50) / 2.0, 1 - ((3 - o) * 45 + 90) / 635.0)
    }

    @After
    fun clear() { System.clearProperty("elretor.camera.image") }

    @Test
    fun readsTapsAndRereadsSheets() {
        val (first, sent1) = draw("first.png", "3141592", mapOf(1 to 0, 36 to 2, 50 to 1, 51 to 3, 100 to 0, 101 to 1, 135 to 3, 160 to 2, 200 to 1))
        val (second, sent2) = draw("second.png", "9876543", mapOf(2 to 1, 35 to 3, 86 to 2, 150 to 0, 185 to 2))
        val blank = TimingGridSheet(2000, emptyList()).write(File(dir, "blank.png"))
        showCamera(first)
        val screen = startFromPortal("""{"testName":"T2","branch":"B2","level":"L","course_type":"NEET_2021","paper":"P2"}""")
                as CameraActivityNeet
        val web = webView(screen)
        assertEquals("https://admin.exam-portal.example/OMRScannerApp?testName=T2&branch=B2&course_type=NEET_2021&paper=P2", shadowOf(web).lastLoadedUrl)

        val script1 = nextScript(screen, null)
        assertEquals(payload(sent1), script1)
        val frame = screen.cameraBitmap.value
        screen.omrBubbles[0].let { p -> // marked: the shown frame differs from the clean one there
            val c = screen.srcWithOutBubbles!!.get(p.y, p.x).map { it.toInt() }
            assertNotEquals(android.graphics.Color.argb(c[3], c[0], c[1], c[2]), frame.getPixel(p.x, p.y))
        }

        // a tap on option 2 of answer 1 (drawn as option 0): row 0 from column 2 to column 3
        val a = field<List<CameraActivityNeet.OMRPoint>>(screen, "secondVerticalPoints")[0]
        val b = field<List<CameraActivityNeet.OMRPoint>>(screen, "thirdVerticalPoints")[0]
        val f = (2 * 45 + 140) / 635.0
        tap(screen, Point(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f), frame.width)
        assertEquals(payload(sent1.replaceFirst("[[3141592], [0]", "[[3141592], [2]")), nextScript(screen, script1, 5))
        // a tap on option 3 of answer 1, 6 px right of its bubble's centre (radius 9 px)
        val g = (3 * 45 + 140) / 635.0; val script2 = lastScript(screen)
        tap(screen, Point(a.x + (b.x - a.x) * g + 6, a.y + (b.y - a.y) * g), frame.width)
        assertEquals(payload(sent1.replaceFirst("[[3141592], [0]", "[[3141592], [3]")), nextScript(screen, script2, 5))

        val page = bridge(screen) as CameraActivityNeet.WebAppInterface
        val tapped = lastScript(screen)
        assertEquals(3, framesShownAfterRescan(blank, { screen.cameraBitmap.value }) { page.startOMRScan("{}") })
        assertNull(nextScript(screen, tapped, 1))

        showCamera(second)
        assertEquals(payload(sent2), nextScript(screen, tapped))
        screen.finish()
    }
}
