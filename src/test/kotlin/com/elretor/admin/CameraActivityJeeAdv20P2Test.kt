/*
 * Runs the 2020 paper-2 scanning screen on drawn sheets that are set as the camera frame. It
 * compares each script sent to the page with payload of the expected answer list. One test reads a
 * sheet, taps a bubble on the frozen frame, then rearms scanning through the page bridge and reads
 * a second sheet. The other test adds specks just above the timing marks and expects the same
 * reading. Clearing the camera property after each test keeps one test's image out of the next.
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
class CameraActivityJeeAdv20P2Test {
    @After fun noCamera() { System.clearProperty("elretor.camera.image") }

    /**
     * Builds the 55-entry list the screen is expected to send. Entry 0 is the roll number, every
     * entry not given is empty, and when an index repeats the first pair wins; answers(1 to
     * listOf("7")) fills only entry 1.
     */
    private fun answers(vararg filled: Pair<Int, List<String>>) =
        List(55) { i -> filled.firstOrNull { it.first == i }?.second ?: listOf() }

    @Test
    fun readsTheSheetTapsAndReadsTheNext() {
        showCamera(Adv20Sheet.blank())
        val screen = startFromPortal(AdvPortalRun.details("2k20_paper_2")) as CameraActivityJeeAdv20P2
        assertEquals(AdvPortalRun.pageUrl("2k20_paper_2"), shadowOf(webView(screen)).lastLoadedUrl)
        assertNull(nextScript(screen, null, 3)) // no sheet in view: nothing sent

        // Section 1: one digit per question; section 2: options; section 3: numbers
        val sheet = Adv20Sheet(2).roll("3141592").mark(0, 1, 0, 7).mark(0, 1, 5, 0).mark(0, 2, 2, 1, 3)
            .mark(1, 1, 3, 4).mark(1, 2, 0, 0).mark(2, 1, 1, 9).mark(2, 2, 5, 0, 1, 2, 3)
            .number(0, 1, "-3.75").number(1, 4, "42").number(2, 0, "9876543").number(2, 5, "0.5")
        showCamera(sheet.write())
        // Expected indices follow 1 + 18·subject + 6·(section − 1) + question, using the first
        // three arguments of mark and number. So mark(1, 2, 0, 0) lands on 1 + 18 + 6 + 0 = 25,
        // and number(2, 5, "0.5") on 1 + 36 + 12 + 5 = 54.
        val read = answers(0 to listOf("3141592"), 1 to listOf("7"), 6 to listOf("0"), 9 to listOf("1", "3"),
            22 to listOf("4"), 25 to listOf("0"), 38 to listOf("9"), 48 to listOf("0", "1", "2", "3"),
            14 to listOf("-3.75"), 35 to listOf("42"), 49 to listOf("9876543"), 54 to listOf("0.5"))
        val sent = nextScript(screen, null)
        assertEquals(payload(read), sent)
        assertTrue(AdvPortalRun.markedNear(screen.cameraBitmap.value, sheet.inFrame(sheet.option(0, 1, 0, 7)))) // the frozen frame marks what it read

        // A tap on digit 2 of physics question 1 replaces the 7
        tap(screen, sheet.inFrame(sheet.option(0, 1, 0, 2)), sheet.side)
        // Only entry 1 changes; every other answer read from the frame is expected again
        // unchanged.
        val tapped = read.toMutableList().apply { this[1] = listOf("2") }
        assertEquals(payload(tapped), nextScript(screen, sent, 5))
        assertTrue(AdvPortalRun.markedNear(screen.cameraBitmap.value, sheet.inFrame(sheet.option(0, 1, 0, 2))))
        assertFalse(AdvPortalRun.markedNear(screen.cameraBitmap.value, sheet.inFrame(sheet.option(0, 1, 0, 7))))

        val next = Adv20Sheet(2).roll("2718281").mark(1, 2, 3, 2).number(0, 5, "6")
        showCamera(next.write())
        (bridge(screen) as CameraActivityJeeAdv20P2.WebAppInterface).startOMRScan(AdvPortalRun.details("2k20_paper_2"))
        // Passing lastScript as the previous script means only a script sent after the rescan can
        // match this reading.
        assertEquals(payload(answers(0 to listOf("2718281"), 28 to listOf("2"), 18 to listOf("6"))),
            nextScript(screen, lastScript(screen)))
    }

    @Test
    fun readsASheetWithASpeckAboveItsTimingColumns() {
        // Each column's run of marks is then the last window of its candidates
        val sheet = Adv20Sheet(2).roll("1234567").mark(0, 1, 0, 7)
        listOf(0.0, 35.0, 100.0, 150.0).forEach { sheet.speck(it, -1.5) }
        showCamera(sheet.write())
        val screen = startFromPortal(AdvPortalRun.details("2k20_paper_2"))
        assertEquals(payload(answers(0 to listOf("1234567"), 1 to listOf("7"))), nextScript(screen, null))
    }
}
