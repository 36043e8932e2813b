/*
 * Runs CameraActivityJeeAdv20P1 under Robolectric with Adv20Sheet images. Nothing may be sent
 * while a blank sheet is shown, and a filled sheet must yield the 55-row answer list. A tap then
 * swaps an option on the frozen frame, and startOMRScan through the bridge reads the next sheet.
 */
package com.elretor.admin

import com.elretor.admin.sheets.Adv20Sheet
import com.elretor.admin.sheets.AdvPortalRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraActivityJeeAdv20P1Test {
    @After fun noCamera() { System.clearProperty("elretor.camera.image") }

    /**
     * Row 0 is the roll and rows 1 to 54 are the answers; rows not listed are empty lists.
     */
    private fun answers(vararg filled: Pair<Int, List<String>>) =
        List(55) { i -> filled.firstOrNull { it.first == i }?.second ?: listOf() }

    @Test
    fun readsTheSheetTapsAndReadsTheNext() {
        showCamera(Adv20Sheet.blank())
        val screen = startFromPortal(AdvPortalRun.details("2k20_paper_1")) as CameraActivityJeeAdv20P1
        assertEquals(AdvPortalRun.pageUrl("2k20_paper_1"), shadowOf(webView(screen)).lastLoadedUrl)
        assertNull(nextScript(screen, null, 3)) // no sheet in view: nothing sent

        val sheet = Adv20Sheet(1).roll("2040917").mark(0, 1, 0, 2).mark(0, 2, 1, 0, 3).mark(1, 1, 2, 1)
            .mark(1, 2, 5, 1, 2).mark(2, 1, 0, 3).mark(2, 2, 3, 2)
            .number(0, 0, "-12.5").number(1, 3, "7").number(2, 2, "1234567").number(2, 5, "0.25")
        showCamera(sheet.write())
        // By these rows, each subject takes 18 answers: six one-option rows, six several-option
        // rows, then six numeric rows. So mark(1, 2, 5, ...) lands at 1 + 18 + 6 + 5 = 30 and
        // number(2, 5, ...) at 1 + 36 + 12 + 5 = 54, with the numbers sent as written.
        val read = answers(0 to listOf("2040917"), 1 to listOf("2"), 8 to listOf("0", "3"), 21 to listOf("1"),
            30 to listOf("1", "2"), 37 to listOf("3"), 46 to listOf("2"), 13 to listOf("-12.5"), 34 to listOf("7"),
            51 to listOf("1234567"), 54 to listOf("0.25"))
        val sent = nextScript(screen, null)
        assertEquals(payload(read), sent)
        assertTrue(AdvPortalRun.markedNear(screen.cameraBitmap.value, sheet.inFrame(sheet.option(0, 1, 0, 2)))) // the frozen frame marks what it read

        // A tap on option 0 of physics question 1 (single choice) replaces option 2
        tap(screen, sheet.inFrame(sheet.option(0, 1, 0, 0)), sheet.side)
        val tapped = read.toMutableList().apply { this[1] = listOf("0") }
        assertEquals(payload(tapped), nextScript(screen, sent, 5))
        // The redrawn frame must show a mark at option 0 and no longer at option 2.
        assertTrue(AdvPortalRun.markedNear(screen.cameraBitmap.value, sheet.inFrame(sheet.option(0, 1, 0, 0))))
        assertFalse(AdvPortalRun.markedNear(screen.cameraBitmap.value, sheet.inFrame(sheet.option(0, 1, 0, 2))))

        val next = Adv20Sheet(1).roll("7654321").mark(0, 1, 1, 3).number(1, 0, "3.5")
        showCamera(next.write())
        (bridge(screen) as CameraActivityJeeAdv20P1.WebAppInterface).startOMRScan(AdvPortalRun.details("2k20_paper_1"))
        assertEquals(payload(answers(0 to listOf("7654321"), 2 to listOf("3"), 31 to listOf("3.5"))),
            nextScript(screen, lastScript(screen)))
    }
}
