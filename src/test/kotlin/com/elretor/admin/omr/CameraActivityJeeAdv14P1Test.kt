/*
 * Drives the 2014 paper 1 screen end to end under Robolectric. draw fills an Adv14Sheet from a
 * Filled answer set, showCamera puts its image before the camera, startFromPortal opens the
 * screen, and lastScript gives the payload it last sent to its page. Filled.expected has the same
 * list shape the screen sends, so each check compares payload(expected) with that script. The
 * steps run in a fixed order: a blank frame, the filled sheet, a tap, then startOMRScan before the
 * second sheet.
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
class CameraActivityJeeAdv14P1Test {
    private val json = """{"testName":"T1","branch":"B1","level":"L1","course_type":"JEE ADVANCED","paper":"2k14_paper_1"}"""
    private val intRatios = doubleArrayOf(0.07857142857142857, 0.026571428571428572, 0.36879432624113473)

    /** A 2014 paper 1 sheet: roll number; section I (4 options, several may be marked); section II (digits 0-9). */
    private class Filled(val roll: String, val multi: Map<Int, List<Int>>, val digit: Map<Int, Int>) {
        // Slot 0 holds the roll digits. Each of questions 1-60 takes its multi options if present,
        // else its digit, else an empty list: question 21 gives ["1"] and question 11 gives ["7"].
        val expected = List(61) { q -> if (q == 0) roll.map { "$it" } else multi[q]?.map { "$it" } ?: listOfNotNull(digit[q]?.toString()) }
    }

    private fun draw(f: Filled, sheet: Adv14Sheet = Adv14Sheet(listOf(515.0 / 1410, 103.0 / 140))): Adv14Sheet {
        // The roll must have seven digits; roll[i] - '0' picks the one filled bubble in column i.
        for (i in 0..6) for (j in 0..9) sheet.bubble(sheet.x(2, 0.05071428571428571, 0.025, 0.25, i), sheet.row(0, j), f.roll[i] - '0' == j)
        for (p in 0..2) for (k in 0..9) {
            // Subject p puts questions 1+20p to 10+20p in rows k of strip 0 and questions 11+20p
            // to 20+20p in strip 1. For example, question 48 is p 2, k 7.
            for (j in 0..3) sheet.bubble(sheet.x(0, 0.07857142857142857, 0.027142857142857142, 0.37142857142857144, j), sheet.row(7 * p, k), j in f.multi[1 + 20 * p + k].orEmpty())
            for (j in 0..9) sheet.bubble(sheet.x(1, intRatios[0], intRatios[1], intRatios[2], j), sheet.row(7 * p, k), f.digit[11 + 20 * p + k] == j)
        }
        return sheet
    }

    /**
     * The system property is JVM-wide, so clearing it after each test keeps one test's image
     * setting from reaching the next.
     */
    @After fun clear() { System.clearProperty("elretor.camera.image") }

    @Test
    fun readsTapsAndReadsTheNextSheet() {
        OpenCVLoader.initDebug()
        val first = Filled("2014589", mapOf(1 to listOf(0, 2), 5 to listOf(3), 21 to listOf(1), 48 to listOf(1, 3)), mapOf(11 to 7, 20 to 0, 35 to 9, 60 to 4))
        val sheet = draw(first)
        showCamera(sheet.write(blank = true))
        val screen = startFromPortal(json) as CameraActivityJeeAdv14P1
        val web = webView(screen)
        assertEquals("https://portal.example/OMRScannerApp?testName=T1&branch=B1&course_type=JEE ADVANCED&paper=2k14_paper_1", shadowOf(web).lastLoadedUrl)

        assertTrue(framesShown(screen, 3)) // no sheet in view: the camera keeps reading, nothing is sent
        assertNull(lastScript(screen))

        showCamera(sheet.write())
        assertTrue(idleUntil(60) { lastScript(screen) != null })
        assertEquals(payload(first.expected), lastScript(screen))

        // a tap on digit 3 of question 11 replaces its 7
        tap(screen, sheet.inFrame(sheet.x(1, intRatios[0], intRatios[1], intRatios[2], 3), sheet.row(0, 0)), screen.cameraBitmap.value.width)
        // A digit question holds one answer, so the tap replaces the list rather than adding to
        // it.
        val tapped = first.expected.toMutableList().also { it[11] = listOf("3") }
        assertEquals(payload(tapped), lastScript(screen))

        val second = Filled("7654321", mapOf(2 to listOf(1), 30 to listOf(0, 3)), mapOf(12 to 5, 51 to 1))
        showCamera(draw(second).write())
        (bridge(screen) as OmrReaderActivity.WebAppInterface).startOMRScan(json)
        // The first sheet's script stays the last one until the second sheet is read, so this
        // waits for the exact payload, not for any script.
        assertTrue(idleUntil(60) { lastScript(screen) == payload(second.expected) })
        screen.finish()
    }
}
