package com.elretor.admin.omr.sheets

import org.opencv.core.Point

/**
 * The layout read by Adv2023P2_utils (2023 and 2024 paper 2): 40 marks a column, columns at 0,
 * 0.2826, 0.5217, 0.7609 and 1 of the sheet's width; between the first two columns the roll number
 * (marks 0-5) and, for each subject (maths, physics, chemistry from index 20, 34, 48), the
 * four-option sections I (near) and II (far); between the next two columns, per subject, section
 * III (six blocks of five indices from 2, 8 apart) and the decimal section IV (four blocks from 52,
 * 7 apart, six positions).
 */
class Adv23P2Sheet {
    val sheet = AdvSheet(doubleArrayOf(0.0, 0.2826086956521739, 0.5217391304347826, 0.7608695652173914, 1.0), 40, 5)

    init {
        for (rn in 0 until 7) for (d in 0 until 10) sheet.bubble(rollBubble(rn, d))
    }

    fun rollBubble(position: Int, digit: Int) =
        sheet.at(0, 1, digit + 1, (0.05357142857142857 + position * 0.027857142857142858) / 0.35673758865248223)

    /** Option [option] of row [row] of section I ([start] 0.0435) or II ([start] 0.1739) of [subject]. */
    fun option(subject: Int, start: Double, row: Int, option: Int) =
        sheet.at(0, 1, 20 + 14 * subject + row, (start + option * 0.021739130434782608) / 0.2826086956521739)

    /** Digit [digit] of position [position] of section III question [question] (0-5). */
    fun integerBubble(subject: Int, question: Int, position: Int, digit: Int) = sheet.at(
        subject + 1, subject + 2, 2 + 8 * question + digit % 5,
        (0.04782608695652174 + (if (digit < 5) 0.0 else 0.013043478260869565) + position * 0.030434782608695653) / 0.2826086956521739
    )

    /** Digit [digit] of position [position] (0-5, the last two after the point) of section IV question [question]. */
    fun decimalBubble(subject: Int, question: Int, position: Int, digit: Int) = sheet.at(
        subject + 1, subject + 2, 52 + 7 * question + digit % 5,
        ((if (position > 3) 0.06956521739130435 else 0.04782608695652174) + (if (digit < 5) 0.0 else 0.013043478260869565) +
            position * 0.030434782608695653) / 0.2826086956521739
    )

    fun roll(number: String) = apply { number.forEachIndexed { rn, c -> sheet.fill(rollBubble(rn, c - '0')) } }
    fun choose(subject: Int, start: Double, row: Int, vararg options: Int) =
        apply { options.forEach { sheet.fill(option(subject, start, row, it)) } }
    fun integer(subject: Int, question: Int, digits: String) =
        apply { digits.forEachIndexed { p, c -> sheet.fill(integerBubble(subject, question, p, c - '0')) } }
    fun decimal(subject: Int, question: Int, digits: String) =
        apply { digits.forEachIndexed { p, c -> sheet.fill(decimalBubble(subject, question, p, c - '0')) } }

    companion object {
        const val SECTION_I = 0.043478260869565216
        const val SECTION_II = 0.17391304347826086
        const val MATHS = 0
        const val PHYSICS = 1
        const val CHEMISTRY = 2
    }
}
