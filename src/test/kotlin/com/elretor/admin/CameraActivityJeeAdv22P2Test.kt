package com.elretor.admin

import com.elretor.admin.sheets.Adv20Sheet
import com.elretor.admin.sheets.Adv22Sheet
import com.elretor.admin.sheets.AdvPortalRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraActivityJeeAdv22P2Test {
    @After fun noCamera() { System.clearProperty("elretor.camera.image") }

    /**
     * Entry 0 of the 55 is the roll number; any index not passed stays an empty list.
     */
    private fun answers(vararg filled: Pair<Int, List<String>>) =
        List(55) { i -> filled.firstOrNull { it.first == i }?.second ?: listOf() }

    @Test
    fun readsTheSheetTapsAndReadsTheNext() {
        showCamera(Adv20Sheet.blank())
        val screen = startFromPortal(AdvPortalRun.details("2k22_paper_2")) as CameraActivityJeeAdv22P2
        assertEquals(AdvPortalRun.pageUrl("2k22_paper_2"), shadowOf(webView(screen)).lastLoadedUrl)
        assertNull(nextScript(screen, null, 3)) // no sheet in view: nothing sent

        // Subjects 0 maths, 1 physics, 2 chemistry: section I one digit, sections II and III options
        val sheet = Adv22Sheet().roll("5550123").markDigit(0, 0, 3).markDigit(0, 6, 9).markDigit(1, 4, 0)
            .markDigit(2, 7, 5).mark(0, 2, 0, 0, 2).mark(1, 2, 5, 3).mark(2, 2, 2, 1, 2, 3)
            .mark(0, 3, 1, 1).mark(1, 3, 3, 0).mark(2, 3, 0, 2)
        showCamera(sheet.write())
        val read = answers(0 to listOf("5550123"), 1 to listOf("3"), 7 to listOf("9"), 23 to listOf("0"),
            44 to listOf("5"), 9 to listOf("0", "2"), 32 to listOf("3"), 47 to listOf("1", "2", "3"),
            16 to listOf("1"), 36 to listOf("0"), 51 to listOf("2"))
        val sent = nextScript(screen, null)
        assertEquals(payload(read), sent)

        // A tap on digit 8 of maths question 1 replaces the 3
        tap(screen, sheet.inFrame(sheet.digit(0, 0, 8)), sheet.side)
        // The tapped digit replaces the read one in entry 1 instead of being added beside it.
        val tapped = read.toMutableList().apply { this[1] = listOf("8") }
        assertEquals(payload(tapped), nextScript(screen, sent, 5))

        val next = Adv22Sheet().roll("9876501").mark(1, 3, 0, 3)
        showCamera(next.write())
        (bridge(screen) as CameraActivityJeeAdv22P2.WebAppInterface).startOMRScan(AdvPortalRun.details("2k22_paper_2"))
        assertEquals(payload(answers(0 to listOf("9876501"), 33 to listOf("3"))),
            nextScript(screen, lastScript(screen)))
    }

    @Test
    fun readsASheetWithASpeckAboveItsTimingColumns() {
        // Each column's run of marks is then the last window of its candidates
        val sheet = Adv22Sheet().roll("1234567").markDigit(0, 0, 3)
        // The specks must leave the roll and the single marked digit reading exactly as drawn.
        listOf(0.0, 44.0, 82.0, 120.0, 158.0).forEach { sheet.speck(it, -1.5) }
        showCamera(sheet.write())
        val screen = startFromPortal(AdvPortalRun.details("2k22_paper_2"))
        assertEquals(payload(answers(0 to listOf("1234567"), 1 to listOf("3"))), nextScript(screen, null))
    }
}
