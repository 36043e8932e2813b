/*
 * Two Robolectric tests run the 2024 paper 1 JEE Advanced screen through checkAdvScreen, each with
 * two sheets drawn by Adv23P1Sheet. Each test fills roll and answer bubbles, then gives the lists
 * of 51 questions that the screen must send: for the first sheet, for that sheet after one tap on
 * a bubble, and for the second sheet once the page restarts the scan.
 */
package com.elretor.admin.omr

import com.elretor.admin.omr.sheets.Adv23P1Sheet
import com.elretor.admin.omr.sheets.Adv23P1Sheet.Companion.CHEMISTRY
import com.elretor.admin.omr.sheets.Adv23P1Sheet.Companion.MATHS
import com.elretor.admin.omr.sheets.Adv23P1Sheet.Companion.PHYSICS
import com.elretor.admin.omr.sheets.Adv23P1Sheet.Companion.SECTION_I
import com.elretor.admin.omr.sheets.Adv23P1Sheet.Companion.SECTION_II
import com.elretor.admin.omr.sheets.Adv23P1Sheet.Companion.SECTION_IV
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraActivityJeeAdv24P1Test {
    @Test
    fun readsTheSheetTakesATapAndReadsTheNext() {
        val first = Adv23P1Sheet().roll("3141592")
            .choose(MATHS, SECTION_I, 1, 2).choose(PHYSICS, SECTION_I, 0, 1, 3)
            .choose(CHEMISTRY, SECTION_II, 2, 0, 3).integer(MATHS, 3, "2468").choose(PHYSICS, SECTION_IV, 1, 0, 2)
        val second = Adv23P1Sheet().roll("2718281")
            .choose(CHEMISTRY, SECTION_I, 2, 3).choose(MATHS, SECTION_IV, 3, 0).integer(PHYSICS, 0, "9051")
        val firstAnswers = arrayOf(2 to "2", 41 to "0,3", 11 to "2,4,6,8", 32 to "0,2")
        checkAdvScreen(
            "2k24_paper_1",
            first.sheet, sent(51, "3141592", *firstAnswers), first.option(CHEMISTRY, SECTION_II, 2, 3),
            first.option(CHEMISTRY, SECTION_I, 0, 0), sent(51, "3141592", 35 to "0", *firstAnswers),
            second.sheet, sent(51, "2718281", 37 to "3", 17 to "0", 25 to "9,0,5,1")
        )
    }

    @Test
    fun readsTheFourthSectionIQuestionAndASheetWithASpeckAboveAColumn() {
        val first = Adv23P1Sheet().roll("1234567").choose(MATHS, SECTION_I, 3, 1).choose(CHEMISTRY, SECTION_II, 0, 2)
        val second = Adv23P1Sheet().roll("7654321").choose(PHYSICS, SECTION_I, 3, 0)
        // Index -1 at fraction 0.0 places the speck on the left timing column. The sheet must
        // still be read as 21 to "0".
        second.sheet.fill(second.sheet.at(0, 1, -1, 0.0)) // a speck half a mark above the left column
        checkAdvScreen(
            "2k24_paper_1",
            first.sheet, sent(51, "1234567", 4 to "1", 39 to "2"), first.option(MATHS, SECTION_I, 3, 1),
            first.option(CHEMISTRY, SECTION_I, 3, 3), sent(51, "1234567", 4 to "1", 39 to "2", 38 to "3"),
            second.sheet, sent(51, "7654321", 21 to "0")
        )
    }
}
