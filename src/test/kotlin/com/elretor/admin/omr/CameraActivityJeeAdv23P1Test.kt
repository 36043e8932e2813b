/*
 * Runs checkAdvScreen on the 2k23_paper_1 screen with sheets built by Adv23P1Sheet. Its roll,
 * choose and integer calls fill bubbles, and option and integerBubble give the points that are
 * checked and tapped. sent builds each expected payload over 51 questions, so each test reduces to
 * a list of sheet answers and the question numbers they must reach.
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
class CameraActivityJeeAdv23P1Test {
    @Test
    fun readsTheSheetTakesATapAndReadsTheNext() {
        val first = Adv23P1Sheet().roll("4071235")
            .choose(MATHS, SECTION_I, 0, 0, 2).choose(PHYSICS, SECTION_I, 2, 1)
            .choose(MATHS, SECTION_II, 1, 2).choose(PHYSICS, SECTION_II, 0, 3)
            .integer(CHEMISTRY, 0, "1709").choose(MATHS, SECTION_IV, 0, 1, 3)
        val second = Adv23P1Sheet().roll("9876543")
            .choose(CHEMISTRY, SECTION_II, 3, 0).integer(PHYSICS, 5, "0042").choose(CHEMISTRY, SECTION_IV, 3, 2)
        // These answers are untouched by the tap and shared by both of the first sheet's payloads.
        // Question 21 is listed apart because the tap turns its 3 into 0. An integer answer is
        // sent digit by digit: "1709" becomes "1,7,0,9".
        val firstAnswers = arrayOf(1 to "0,2", 20 to "1", 5 to "2", 42 to "1,7,0,9", 14 to "1,3")
        checkAdvScreen(
            "2k23_paper_1",
            first.sheet, sent(51, "4071235", 21 to "3", *firstAnswers), first.integerBubble(CHEMISTRY, 0, 1, 7),
            first.option(PHYSICS, SECTION_II, 0, 0), sent(51, "4071235", 21 to "0", *firstAnswers),
            second.sheet, sent(51, "9876543", 41 to "0", 30 to "0,0,4,2", 51 to "2")
        )
    }

    /**
     * A printed speck a mark and a half above each marker column: each column's 33 marks are the
     * run below it. Two options filled in a single-choice question void it.
     */
    @Test
    fun readsSheetsWithASpeckAboveEachColumn() {
        val first = Adv23P1Sheet().roll("4071235").choose(MATHS, SECTION_II, 1, 2).choose(PHYSICS, SECTION_II, 2, 0, 3)
        val second = Adv23P1Sheet().roll("9876543").integer(PHYSICS, 5, "0042")
        for (s in listOf(first, second)) for (c in 0 until 5) s.sheet.fill(s.sheet.at(c, c, -3, 0.0))
        checkAdvScreen(
            "2k23_paper_1",
            first.sheet, sent(51, "4071235", 5 to "2"), first.option(MATHS, SECTION_II, 1, 2),
            first.option(MATHS, SECTION_II, 1, 0), sent(51, "4071235", 5 to "0"),
            second.sheet, sent(51, "9876543", 30 to "0,0,4,2")
        )
    }
}
