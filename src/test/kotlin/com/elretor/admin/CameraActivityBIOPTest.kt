package com.elretor.admin

import com.elretor.admin.sheets.BiopSheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraActivityBIOPTest {
    private val dir = File(System.getProperty("java.io.tmpdir"), "sheetsBiop").apply { mkdirs() }

    /**
     * Roll [roll], section I [one] (subject to question to option) and section II [two] (subject to
     * question to four digits) filled; the page's list (answers 1-20, 26-45, 51-70 section I,
     * 21-25, 46-50, 71-75 section II).
     */
    private fun draw(name: String, roll: String, one: Map<Pair<Int, Int>, Int>, two: Map<Pair<Int, Int>, String>): Pair<File, String> {
        val s = BiopSheet()
        roll.forEachIndexed { c, d -> s.fill(s.roll(c, d - '0')) }
        one.forEach { (sq, p) -> s.fill(s.one(sq.first, sq.second, p)) }
        two.forEach { (sn, digits) -> digits.forEachIndexed { place, d -> s.fill(s.two(sn.first, sn.second, place, d - '0')) } }
        val rows = (0..75).map { a ->
            val subject = (a - 1) / 25; val i = (a - 1) % 25
            if (a == 0) listOf(roll) else if (i < 20) listOfNotNull(one[subject to i]?.toString()) else listOf(two[subject to i - 20] ?: "")
        }
        return s.write(File(dir, name)) to rows.toString()
    }

    @After
    fun clear() { System.clearProperty("elretor.camera.image") }

    @Test
    fun readsTapsAndRereadsSheets() {
        val (first, sent1) = draw("first.png", "2718281", mapOf((0 to 0) to 1, (0 to 12) to 3, (1 to 4) to 2, (1 to 19) to 0, (2 to 9) to 1, (2 to 10) to 2),
            mapOf((0 to 0) to "1234", (1 to 2) to "5678", (2 to 4) to "9012"))
        val (second, sent2) = draw("second.png", "3141592", mapOf((0 to 19) to 0, (2 to 0) to 3), mapOf((1 to 0) to "4321"))
        val blank = BiopSheet().write(File(dir, "blank.png"), blank = true)
        showCamera(first)
        val screen = startFromPortal("""{"testName":"T3","branch":"B3","level":"L","course_type":"BIOP","paper":"P3"}""")
                as CameraActivityBIOP
        val web = webView(screen)
        assertEquals("https://admin.example/OMRScannerApp?testName=T3&branch=B3&course_type=BIOP&paper=P3", shadowOf(web).lastLoadedUrl)

        val script1 = nextScript(screen, null)
        assertEquals(payload(sent1), script1)

        // a tap on digit 5 of the roll number's first column (drawn as 2)
        val frame = field<androidx.compose.runtime.MutableState<android.graphics.Bitmap>>(screen, "cameraBitmap").value
        // The roll bubble for digit 5 in column 0 is placed through straightened, giving a frame
        // point that tap scales to the view's width.
        val p = BiopSheet().let { it.straightened(it.roll(0, 5)) }
        tap(screen, p, frame.width)
        assertEquals(payload(sent1.replaceFirst("[[2718281]", "[[5718281]")), nextScript(screen, script1, 5))

        val page = bridge(screen) as CameraActivityBIOP.WebAppInterface
        val tapped = lastScript(screen)
        val bitmap = { field<androidx.compose.runtime.MutableState<android.graphics.Bitmap>>(screen, "cameraBitmap").value }
        // As on the other screens, three new frames must appear after the rescan, and no script
        // may be sent while the blank sheet is in view.
        assertEquals(3, framesShownAfterRescan(blank, bitmap) { page.startOMRScan("{}") })
        assertNull(nextScript(screen, tapped, 1))

        showCamera(second)
        assertEquals(payload(sent2), nextScript(screen, tapped))
        screen.finish()
    }
}
