package com.elretor.admin

import com.elretor.admin.sheets.Mains2023Sheet
import com.elretor.admin.sheets.SheetScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraActivityJeeMains2023Test {
    @After
    fun clear() { System.clearProperty("elretor.camera.image") }

    /** The page gets the roll number, then answers 1..200: an option, a numeric value (negative when the decimal point is filled), or nothing. */
    private fun expected(sheet: Mains2023Sheet, read: Map<Int, Int>) =
        payload(listOf(listOf(sheet.roll.toInt().toString())) + (1..200).map { q ->
            (sheet.single[q] ?: read[q])?.let { listOf(it.toString()) } ?: emptyList()
        })

    @Test
    fun readsTheSheetTapsAndRescans() {
        val sheet = Mains2023Sheet().apply {
            single.putAll(mapOf(1 to 2, 5 to 1, 14 to 0, 33 to 3, 47 to 1, 62 to 0, 80 to 3))
            numeric.putAll(mapOf(21 to "1234", 56 to "X305.", 90 to "0072"))
        }
        showCamera(sheet.write(SheetScreen.tempPng("mains2023")))
        val screen = SheetScreen.startWithIntent(CameraActivityJeeMains2023::class.java, SheetScreen.details("CUSTOM"))
        assertEquals(SheetScreen.pageUrl("CUSTOM", "admin.scanner-portal.example"), shadowOf(webView(screen)).lastLoadedUrl)

        val read = mapOf(21 to 1234, 56 to -305, 90 to 72)
        val first = nextScript(screen, null)
        assertEquals(expected(sheet, read), first)

        // A tap on option 3 of question 5 (it was 1): the answers go again with that change.
        tap(screen, sheet.option(5, 3), 1800)
        sheet.single[5] = 3
        assertEquals(expected(sheet, read), nextScript(screen, first, 5))

        // Taps on digits: thousands 5 in empty question 22 reads 5000; thousands 1 in question 56
        // (-305, decimal point filled) reads -1305.
        val moved = lastScript(screen)
        tap(screen, sheet.digit(22, 0, 5), 1800)
        tap(screen, sheet.digit(56, 0, 1), 1800)
        assertEquals(expected(sheet, read + mapOf(22 to 5000, 56 to -1305)), nextScript(screen, moved, 5))

        // The page asks for the next sheet; a blank frame sends nothing, then the next sheet is read.
        showCamera(SheetScreen.blank())
        val tapped = lastScript(screen)
        (bridge(screen) as CameraActivityJeeMains2023.WebAppInterface).startOMRScan(SheetScreen.details("CUSTOM"))
        assertNull(nextScript(screen, tapped, 3))
        val next = Mains2023Sheet().apply { roll = "7777001"; single[70] = 2; numeric[85] = "9X1X" }
        showCamera(next.write(SheetScreen.tempPng("mains2023b")))
        assertEquals(expected(next, mapOf(85 to 9010)), nextScript(screen, tapped))
    }
}
