/*
 * Checks the 2014 paper 2 screen. A blank sheet sends nothing while frames keep arriving, a filled
 * sheet is read into the payload, a tap on the shown frame changes one answer, and startOMRScan
 * makes the screen read the next sheet. A second test reads a sheet drawn with its speck flag set.
 * draw turns a Filled set into an Adv14Sheet, and Filled.expected gives the list that the sent
 * payload must match.
 */
package com.elretor.admin.omr

import com.elretor.admin.bridge
import com.elretor.admin.idleUntil
import com.elretor.admin.lastScript
import com.elretor.admin.payload
import com.elretor.admin.showCamera
import com.elretor.admin.startFromPortal
import com.elretor.admin.tap
import com.elretor.admin.webView
import com.elretor.admin.omr.sheets.Adv14Sheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraActivityJeeAdv14P2Test {
    private val json = """{"testName":"T2","branch":"B2","level":"L2","course_type":"JEE ADVANCED","paper":"2k14_paper_2"}"""
    /**
     * These values are shared by draw and by the tap, so the tap passes sheet.x the same values
     * that placed the section II bubbles.
     */
    private val sectionTwo = doubleArrayOf(0.23857142857142857, 0.027142857142857142, 0.37142857142857144)

    /** A 2014 paper 2 sheet: roll number and one option (of four) per question. */
    private class Filled(val roll: String, val marked: Map<Int, Int>) {
        // Each question has one option or none: question 4 marked 3 gives ["3"], and an unmarked
        // question gives an empty list.
        val expected = List(61) { q -> if (q == 0) roll.map { "$it" } else listOfNotNull(marked[q]?.toString()) }
    }

    // Per subject p: section I questions 1-10 (rows 0-9, left strip), section II 11-16 (rows 0-5,
    // left strip further right), section III 17-20 (rows 2-5, second strip).
    private fun draw(f: Filled): Adv14Sheet {
        val sheet = Adv14Sheet(listOf(515.0 / 1410, 103.0 / 140))
        for (i in 0..6) for (j in 0..9) sheet.bubble(sheet.x(2, 0.05071428571428571, 0.025, 0.25, i), sheet.row(0, j), f.roll[i] - '0' == j)
        // Question numbers step by 20 per subject. For example, 39 is p 1, section III k 2, drawn
        // on row 4, and 56 is p 2, section II, row 5.
        for (p in 0..2) for (j in 0..3) {
            for (k in 0..9) sheet.bubble(sheet.x(0, 0.07857142857142857, 0.027142857142857142, 0.37142857142857144, j), sheet.row(7 * p, k), f.marked[1 + 20 * p + k] == j)
            for (k in 0..5) sheet.bubble(sheet.x(0, sectionTwo[0], sectionTwo[1], sectionTwo[2], j), sheet.row(7 * p, k), f.marked[11 + 20 * p + k] == j)
            // Section III starts two rows down its strip, hence k + 2.
            for (k in 0..3) sheet.bubble(sheet.x(1, 0.10571428571428572, 0.026571428571428572, 0.36879432624113473, j), sheet.row(7 * p, k + 2), f.marked[17 + 20 * p + k] == j)
        }
        return sheet
    }

    @After fun clear() { System.clearProperty("elretor.camera.image") }

    @Test
    fun readsTapsAndReadsTheNextSheet() {
        OpenCVLoader.initDebug()
        val first = Filled("3141592", mapOf(1 to 0, 4 to 3, 12 to 2, 17 to 1, 20 to 3, 28 to 2, 36 to 0, 39 to 1, 41 to 3, 56 to 1, 60 to 2))
        val sheet = draw(first)
        showCamera(sheet.write(blank = true))
        val screen = startFromPortal(json) as CameraActivityJeeAdv14P2
        val web = webView(screen)
        assertEquals("https://portal.example/OMRScannerApp?testName=T2&branch=B2&course_type=JEE ADVANCED&paper=2k14_paper_2", shadowOf(web).lastLoadedUrl)

        assertTrue(framesShown(screen, 3)) // no sheet in view: the camera keeps reading, nothing is sent
        assertNull(lastScript(screen))

        showCamera(sheet.write())
        assertTrue(idleUntil(60) { lastScript(screen) != null })
        assertEquals(payload(first.expected), lastScript(screen))

        // a tap on option 0 of question 12 (section II, row 1) replaces its 2
        tap(screen, sheet.inFrame(sheet.x(0, sectionTwo[0], sectionTwo[1], sectionTwo[2], 0), sheet.row(0, 1)), screen.cameraBitmap.value.width)
        // A question holds only one option, so the tapped 0 replaces the 2 rather than joining it.
        assertEquals(payload(first.expected.toMutableList().also { it[12] = listOf("0") }), lastScript(screen))

        val second = Filled("2718281", mapOf(2 to 1, 19 to 3, 53 to 0))
        showCamera(draw(second).write())
        (bridge(screen) as OmrReaderActivity.WebAppInterface).startOMRScan(json)
        // The first sheet's payload is still the last script until the second sheet is read, so
        // the wait is on equality.
        assertTrue(idleUntil(60) { lastScript(screen) == payload(second.expected) })
        screen.finish()
    }

    @Test
    fun readsASheetWithASpeckAboveEachTimingColumn() {
        OpenCVLoader.initDebug()
        val marked = Filled("1234567", mapOf(3 to 2, 15 to 1, 38 to 0, 59 to 3))
        // a speck above each timing column: the column's marks are the last 21 candidates
        showCamera(draw(marked).apply { speck = true }.write())
        val screen = startFromPortal(json) as CameraActivityJeeAdv14P2
        assertTrue(idleUntil(60) { lastScript(screen) != null })
        // The roll and answers read must match the drawn answers alone, as with an unspecked
        // sheet.
        assertEquals(payload(marked.expected), lastScript(screen))
        screen.finish()
    }
}
