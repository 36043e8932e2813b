package com.elretor.admin

import com.elretor.admin.sheets.DishaSheet
import com.elretor.admin.sheets.SheetScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DishaOlympiad50QuestionsTest {
    @After
    fun clear() { System.clearProperty("elretor.camera.image") }

    private fun expected(sheet: DishaSheet) =
        payload(listOf(listOf(sheet.roll)) + (1..50).map { q -> sheet.answers[q]?.let { listOf(it.toString()) } ?: emptyList() })

    @Test
    fun readsTheSheetTapsAndRescans() {
        val sheet = DishaSheet().apply { answers.putAll(mapOf(1 to 2, 8 to 0, 20 to 3, 21 to 1, 34 to 2, 41 to 3, 50 to 0)) }
        showCamera(sheet.write(SheetScreen.tempPng("disha")))
        val screen = SheetScreen.startWithIntent(DishaOlympiad50Questions::class.java, SheetScreen.details("CUSTOM"))
        assertEquals(SheetScreen.pageUrl("CUSTOM", "portal.example"), shadowOf(webView(screen)).lastLoadedUrl)
        val first = nextScript(screen, null)
        assertEquals(expected(sheet), first)

        // A tap on option 1 of question 8 (it was 0): the answers go again with that change.
        tap(screen, sheet.onScreen(sheet.option(8, 1)), sheet.screenSide())
        sheet.answers[8] = 1
        assertEquals(expected(sheet), nextScript(screen, first, 5))

        // The page asks for the next sheet; a blank frame sends nothing, then the next sheet is read.
        showCamera(SheetScreen.blank())
        val tapped = lastScript(screen)
        (bridge(screen) as DishaOlympiad50Questions.WebAppInterface).startOMRScan(SheetScreen.details("CUSTOM"))
        assertNull(nextScript(screen, tapped, 3))
        val next = DishaSheet().apply { roll = "7777001"; answers[45] = 2 }
        showCamera(next.write(SheetScreen.tempPng("disha2")))
        assertEquals(expected(next), nextScript(screen, tapped))
    }
}
