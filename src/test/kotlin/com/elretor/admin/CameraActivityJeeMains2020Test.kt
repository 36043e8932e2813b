/*
 * Checks that a JEEMAIN_2022 portal query opens the 2020-layout mains screen. It also checks that
 * the page receives the roll number and 75 answers read from drawn sheets: first as read, then
 * after a tap on one bubble, then after a rescan over a blank frame, and finally with a speck
 * above a timing column.
 */
package com.elretor.admin

import com.elretor.admin.sheets.Mains2020Sheet
import com.elretor.admin.sheets.SheetScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraActivityJeeMains2020Test {
    @After
    fun clear() { System.clearProperty("elretor.camera.image") }

    /**
     * Payload order is the roll, then questions 1..75. Each question takes the drawn single option
     * first, else the numeric value the test expects to be read, else an empty list.
     */
    private fun expected(sheet: Mains2020Sheet, read: Map<Int, String>) =
        payload(listOf(listOf(sheet.roll)) + (1..75).map { i ->
            sheet.single[i]?.let { listOf(it.toString()) } ?: read[i]?.let { listOf(it) } ?: emptyList()
        })

    @Test
    fun readsTheSheetTapsAndRescans() {
        val sheet = Mains2020Sheet().apply {
            single.putAll(mapOf(1 to 2, 12 to 0, 27 to 3, 40 to 1, 52 to 1, 70 to 3))
            numeric.putAll(mapOf(21 to "XX42.5X", 48 to "XXX7XXX", 73 to "X1X0.25"))
        }
        showCamera(sheet.write(SheetScreen.tempPng("mains2020")))
        val screen = startFromPortal(SheetScreen.details("JEEMAIN_2022"))
        assertEquals(CameraActivityJeeMains2020::class.java, screen.javaClass)
        assertEquals(SheetScreen.pageUrl("JEEMAIN_2022"), shadowOf(webView(screen)).lastLoadedUrl)

        // Numeric strings are drawn column by column, with X as an empty column, and the expected
        // reading drops those columns. "X1X0.25" is expected as 10.25, and for the next sheet
        // "XXXX.X9" is expected as 0.9.
        val read = mapOf(21 to "42.5", 48 to "7", 73 to "10.25")
        val first = nextScript(screen, null)
        assertEquals(expected(sheet, read), first)

        // A tap on option 0 of question 1 (it was 2): the answers go again with that change.
        tap(screen, sheet.onScreen(sheet.bubble(1, 0)), sheet.screenSide())
        // The model follows the tap, so expected() describes the changed sheet.
        sheet.single[1] = 0
        assertEquals(expected(sheet, read), nextScript(screen, first, 5))

        // The page asks for the next sheet; a blank frame sends nothing, then the next sheet is read.
        showCamera(SheetScreen.blank())
        val tapped = lastScript(screen)
        (bridge(screen) as CameraActivityJeeMains2020.WebAppInterface).startOMRScan(SheetScreen.details("JEEMAIN_2022"))
        // After the rescan, the blank frame must produce no script at all.
        assertNull(nextScript(screen, tapped, 3))
        val next = Mains2020Sheet().apply { roll = "9876543"; single[5] = 1; numeric[50] = "XXXX.X9" }
        showCamera(next.write(SheetScreen.tempPng("mains2020b")))
        val read2 = nextScript(screen, tapped)
        assertEquals(expected(next, mapOf(50 to "0.9")), read2)

        // A speck above the left timing column, on the marks' left edge: the 24 marks below it are found.
        (bridge(screen) as CameraActivityJeeMains2020.WebAppInterface).startOMRScan(SheetScreen.details("JEEMAIN_2022"))
        val specked = Mains2020Sheet().apply { single[3] = 2; specks.add(Point(155.0, 300.0)) }
        showCamera(specked.write(SheetScreen.tempPng("mains2020c")))
        assertEquals(expected(specked, emptyMap()), nextScript(screen, read2))
    }
}
