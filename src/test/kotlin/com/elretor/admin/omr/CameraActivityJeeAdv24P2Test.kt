/*
 * Drives the 2024 paper 2 camera screen through checkAdvScreen with two drawn Adv23P2Sheet sheets:
 * the first sheet and its expected sent payload, two taps on bubbles of that sheet's frame, the
 * payload expected after them, then the second sheet and its payload.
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
class CameraActivityJeeAdv24P2Test {
    @Test
    fun readsTheSheetTakesATapAndReadsTheNext() {
        val first = Adv23P2Sheet().roll("1357924")
            .choose(MATHS, SECTION_I, 3, 0, 2).choose(PHYSICS, SECTION_II, 1, 1, 2).choose(CHEMISTRY, SECTION_II, 0, 3)
            .integer(MATHS, 5, "0709").decimal(CHEMISTRY, 1, "250075")
        val second = Adv23P2Sheet().roll("2468013")
            .choose(MATHS, SECTION_II, 2, 0).integer(PHYSICS, 0, "9999").choose(CHEMISTRY, SECTION_I, 1, 1, 3)
        val firstAnswers = arrayOf(4 to "0,2", 39 to "3", 13 to "0,7,0,9", 49 to "2,5,0,0,7,5")
        checkAdvScreen(
            "2k24_paper_2",
            first.sheet, sent(51, "1357924", *firstAnswers), first.integerBubble(MATHS, 5, 1, 7),
            first.option(PHYSICS, SECTION_I, 0, 3), sent(51, "1357924", 18 to "3", *firstAnswers),
            second.sheet, sent(51, "2468013", 7 to "0", 25 to "9,9,9,9", 36 to "1,3")
        )
    }
}
