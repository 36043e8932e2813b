/*
 * Runs checkAdvScreen on the 2k23_paper_2 screen with Adv23P2Sheet sheets. These add decimal
 * answers of six digits to the choices and four-digit integers. The first test checks the green
 * mark on a decimal bubble and a tap that unmarks an option. The second test draws a speck above
 * each column and taps an integer digit.
 */
package com.elretor.admin.omr

import com.elretor.admin.omr.sheets.Adv23P2Sheet
import com.elretor.admin.omr.sheets.Adv23P2Sheet.Companion.CHEMISTRY
import com.elretor.admin.omr.sheets.Adv23P2Sheet.Companion.MATHS
import com.elretor.admin.omr.sheets.Adv23P2Sheet.Companion.PHYSICS
import com.elretor.admin.omr.sheets.Adv23P2Sheet.Companion.SECTION_I
import com.elretor.admin.omr.sheets.Adv23P2Sheet.Companion.SECTION_II
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraActivityJeeAdv23P2Test {
    @Test
    fun readsTheSheetTakesATapAndReadsTheNext() {
        val first = Adv23P2Sheet().roll("5550123")
            .choose(MATHS, SECTION_I, 0, 1).choose(PHYSICS, SECTION_I, 2, 0, 3)
            .choose(MATHS, SECTION_II, 1, 0, 2).choose(CHEMISTRY, SECTION_II, 2, 3)
            .integer(PHYSICS, 2, "3816").decimal(MATHS, 1, "120045").decimal(CHEMISTRY, 3, "090125")
        val second = Adv23P2Sheet().roll("8642097")
            .choose(CHEMISTRY, SECTION_I, 3, 2).choose(PHYSICS, SECTION_II, 0, 1)
            .integer(CHEMISTRY, 5, "5050").decimal(PHYSICS, 0, "314159")
        // These are shared by both of the first sheet's payloads; only question 6 differs. Each
        // decimal answer is sent one digit per entry, so "120045" becomes "1,2,0,0,4,5".
        val firstAnswers = arrayOf(1 to "1", 41 to "3", 27 to "3,8,1,6", 15 to "1,2,0,0,4,5", 51 to "0,9,0,1,2,5")
        checkAdvScreen(
            "2k23_paper_2",
            first.sheet, sent(51, "5550123", 6 to "0,2", *firstAnswers), first.decimalBubble(MATHS, 1, 4, 4),
            first.option(MATHS, SECTION_II, 1, 2), sent(51, "5550123", 6 to "0", *firstAnswers),
            second.sheet, sent(51, "8642097", 38 to "2", 22 to "1", 47 to "5,0,5,0", 31 to "3,1,4,1,5,9")
        )
    }

    /**
     * A printed speck a mark and a half above each marker column: each column's 40 marks are the
     * run below it. The tap is on a chemistry section III bubble.
     */
    @Test
    fun readsSheetsWithASpeckAboveEachColumn() {
        val first = Adv23P2Sheet().roll("5550123").integer(CHEMISTRY, 2, "3816")
        val second = Adv23P2Sheet().roll("8642097").choose(MATHS, SECTION_II, 1, 0, 2)
        for (s in listOf(first, second)) for (c in 0 until 5) s.sheet.fill(s.sheet.at(c, c, -3, 0.0))
        checkAdvScreen(
            "2k23_paper_2",
            first.sheet, sent(51, "5550123", 44 to "3,8,1,6"), first.integerBubble(CHEMISTRY, 2, 0, 3),
            first.integerBubble(CHEMISTRY, 2, 1, 5), sent(51, "5550123", 44 to "3,5,1,6"),
            second.sheet, sent(51, "8642097", 6 to "0,2")
        )
    }
}
