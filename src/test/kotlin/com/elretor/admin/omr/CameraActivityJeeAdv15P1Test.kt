/*
 * Checks the 2015 paper 1 screen, whose sheet mixes three kinds of question per subject: digit
 * columns, several-option questions and matching grids. draw places every bubble by reference rows
 * via sheet.ref, and Filled.expected builds the list the screen must send, with each grid question
 * encoded as one JSON object string. The first test reads a sheet, applies a tap and reads the
 * next sheet after startOMRScan. The second test reads a sheet drawn with speck set.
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
class CameraActivityJeeAdv15P1Test {
    private val json = """{"testName":"T3","branch":"B3","level":"L3","course_type":"JEE ADVANCED","paper":"2k15_paper_1"}"""
    /**
     * These values are shared by draw and the tap, so both pass sheet.x the same values for the
     * several-option columns.
     */
    private val sectionTwo = doubleArrayOf(0.0498220640569395, 0.025714285714285714, 0.35673758865248223)

    /**
     * A 2015 paper 1 sheet: roll number; per subject questions 1-8 a digit (a column of 0-9),
     * 9-18 options of four (several may be marked), 19-20 a matching grid (rows a-d, options P-T).
     */
    private class Filled(val roll: String, val digit: Map<Int, Int>, val multi: Map<Int, List<Int>>, val match: Map<Int, List<String>>) {
        val expected = List(61) { q ->
            when {
                q == 0 -> roll.map { "$it" }
                (q - 1) % 20 < 8 -> listOfNotNull(digit[q]?.toString())
                (q - 1) % 20 < 18 -> multi[q].orEmpty().map { "$it" }
                else -> match[q].orEmpty().let { r -> listOf((0..3).joinToString(",", "{", "}") { i -> "\"${"abcd"[i]}\":[" + r.getOrElse(i) { "" }.map { "\"$it\"" }.joinToString(",") + "]" }) }
            }
        }
    }

    private fun draw(f: Filled): Adv14Sheet {
        val sheet = Adv14Sheet(listOf(0.2801418439716312, 0.6428571428571429))
        for (i in 0..6) for (j in 0..9) sheet.bubble(sheet.x(2, 0.1542857142857143, 0.025, 0.35673758865248223, i), sheet.row(0, j), f.roll[i] - '0' == j)
        for (p in 0..2) {
            val top = 1 + 15 * p // first reference row of the subject
            // Digit question 1+20p+i is column i, with its value j on row ref(top+j). For example,
            // question 24 (p 1, i 3) with digit 5 is filled at ref(21).
            for (i in 0..7) for (j in 0..9) sheet.bubble(sheet.x(0, 0.0498220640569395, 0.025714285714285714, 0.28113879003558717, i), sheet.ref(top + j), f.digit[1 + 20 * p + i] == j)
            // Option question 9+20p+r uses reference row top+r, so it shares rows with the digit
            // columns.
            for (r in 0..9) for (j in 0..3) sheet.bubble(sheet.x(1, sectionTwo[0], sectionTwo[1], sectionTwo[2], j), sheet.ref(top + r), j in f.multi[9 + 20 * p + r].orEmpty())
            // Grid question 19+20p+q takes rows top+5q to top+5q+3, one per letter a-d, with
            // options P-T across. For example, question 40 (p 1, q 1) has S filled at ref(21), k
            // 3.
            for (q in 0..1) for (r in 0..3) for (k in 0..4) sheet.bubble(sheet.x(1, 0.20640569395017794, 0.025714285714285714, 0.35673758865248223, k),
                sheet.ref(top + 5 * q + r), "PQRST"[k] in f.match[19 + 20 * p + q].orEmpty().getOrElse(r) { "" })
        }
        return sheet
    }

    @After fun clear() { System.clearProperty("elretor.camera.image") }

    @Test
    fun readsTapsAndReadsTheNextSheet() {
        OpenCVLoader.initDebug()
        val first = Filled("1503246", mapOf(1 to 7, 8 to 0, 24 to 5, 48 to 9), mapOf(9 to listOf(0, 3), 18 to listOf(2), 33 to listOf(1), 58 to listOf(0, 1, 2, 3)),
            mapOf(19 to listOf("P", "QR", "", "T"), 40 to listOf("S", "", "", ""), 60 to listOf("", "", "PT", "Q")))
        val sheet = draw(first)
        showCamera(sheet.write(blank = true))
        val screen = startFromPortal(json) as CameraActivityJeeAdv15P1
        val web = webView(screen)
        assertEquals("https://portal.example/OMRScannerApp?testName=T3&branch=B3&course_type=JEE ADVANCED&paper=2k15_paper_1", shadowOf(web).lastLoadedUrl)

        assertTrue(framesShown(screen, 3)) // no sheet in view: the camera keeps reading, nothing is sent
        assertNull(lastScript(screen))

        showCamera(sheet.write())
        assertTrue(idleUntil(60) { lastScript(screen) != null })
        assertEquals(payload(first.expected), lastScript(screen))

        // a tap on option 1 of question 9 adds it to 0 and 3
        tap(screen, sheet.inFrame(sheet.x(1, sectionTwo[0], sectionTwo[1], sectionTwo[2], 1), sheet.ref(1)), screen.cameraBitmap.value.width)
        // A tap on an unmarked option of a several-option question adds it after the options
        // already read, so the list becomes 0, 3, 1.
        assertEquals(payload(first.expected.toMutableList().also { it[9] = listOf("0", "3", "1") }), lastScript(screen))

        val second = Filled("6420135", mapOf(2 to 4), mapOf(29 to listOf(2)), mapOf(20 to listOf("", "R", "", "")))
        showCamera(draw(second).write())
        (bridge(screen) as OmrReaderActivity.WebAppInterface).startOMRScan(json)
        // The first sheet's payload stays last until the second sheet is read, so the wait is for
        // the exact second payload.
        assertTrue(idleUntil(60) { lastScript(screen) == payload(second.expected) })
        screen.finish()
    }

    @Test
    fun readsASheetWithASpeckAboveEachTimingColumn() {
        OpenCVLoader.initDebug()
        val marked = Filled("2468013", mapOf(3 to 6, 45 to 2), mapOf(12 to listOf(1, 2), 30 to listOf(3)), mapOf(39 to listOf("", "", "S", "")))
        // a speck above each timing column: the column's marks are the last 21 candidates
        showCamera(draw(marked).apply { speck = true }.write())
        val screen = startFromPortal(json) as CameraActivityJeeAdv15P1
        assertTrue(idleUntil(60) { lastScript(screen) != null })
        // The speck must not change any answer: the payload must match the drawn answers alone.
        assertEquals(payload(marked.expected), lastScript(screen))
        screen.finish()
    }
}
