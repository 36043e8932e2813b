package com.elretor.admin.omr.sheets

import org.opencv.core.Point

/**
 * The layout read by Adv2023_utils and Adv2024P1_utils (2023 and 2024 paper 1): marker columns at
 * 0, 0.3592, 0.5728, 0.7767 and 1 of the sheet's width; the roll number between the first two
 * columns (marks 0-5), each subject between the next two (maths, physics, chemistry): section I
 * from index 1, section II from index 8, section III in six blocks of five indices (17, 24, ... 52),
 * section IV from index 61.
 */
class Adv23P1Sheet {
    val sheet = AdvSheet(doubleArrayOf(0.0, 0.3592233009708738, 0.5728155339805825, 0.7766990291262136, 1.0))

    init {
        for (rn in 0 until 7) for (d in 0 until 10) sheet.bubble(rollBubble(rn, d))
    }

    fun rollBubble(position: Int, digit: Int) =
        sheet.at(0, 1, digit + 1, (150 / 2800.0 + position * 78 / 2800.0) / (1006 / 2820.0))

    /** Option [option] of row [row] of a four-option section whose rows start at index [firstRef]. */
    fun option(subject: Int, firstRef: Int, row: Int, option: Int) =
        sheet.at(subject + 1, subject + 2, firstRef + row, (80 / 1124.0 + option * 40 / 1120.0) / (316 / 1124.0))

    /** Digit [digit] of position [position] of section III question [question] (0-5). */
    fun integerBubble(subject: Int, question: Int, position: Int, digit: Int) = sheet.at(
        subject + 1, subject + 2, 17 + 7 * question + digit % 5,
        (220 / 2800.0 + (if (digit < 5) 0.0 else 60 / 2800.0) + position * 156 / 2800.0) / (1006 / 2820.0)
    )

    fun roll(number: String) = apply { number.forEachIndexed { rn, c -> sheet.fill(rollBubble(rn, c - '0')) } }
    fun choose(subject: Int, firstRef: Int, row: Int, vararg options: Int) =
        apply { options.forEach { sheet.fill(option(subject, firstRef, row, it)) } }
    fun integer(subject: Int, question: Int, digits: String) =
        apply { digits.forEachIndexed { p, c -> sheet.fill(integerBubble(subject, question, p, c - '0')) } }

    companion object {
        const val SECTION_I = 1
        const val SECTION_II = 8
        const val SECTION_IV = 61
        const val MATHS = 0
        const val PHYSICS = 1
        const val CHEMISTRY = 2
    }
}
