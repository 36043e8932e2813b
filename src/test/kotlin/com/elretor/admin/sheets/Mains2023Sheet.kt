package com.elretor.admin.sheets

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * The JEE Main 2023 sheet (CameraActivityJeeMains2023). The screen does not straighten the frame:
 * it reads the camera's square directly, so a point of the drawing is a point of the screen's frame.
 * Five columns of 36 timing marks at even pitch, at L, L + 0.28D, L + 0.52D, L + 0.76D and R = L + D
 * (the screen looks for the top and bottom marks of the outer columns in the corner quarters, of the
 * inner ones in strips at 0.26-0.32, 0.49-0.55 and 0.75-0.81 of D). Bubbles sit on half rows h
 * (y0 + h·p/2) between two columns: the roll number digit i on half row i + 1, position j at
 * (42j + 175)/500; single-choice questions 1-10, 31-40, 61-70 on half rows 16-25, 37-46, 58-67, option
 * s at (45s + 95)/540, and 10 more each on the same rows at (45s + 320)/540; numeric questions 21-30,
 * 51-60, 81-90 in blocks of 7 half rows (k-th question: digit d on half row 7k + 2 + d % 5, position n
 * at the n-th of 53/90/127/160 (d < 5) or 70/110/145/179 (d >= 5) over 300), the decimal point on
 * the block's last digit row at 56/84.
 */
class Mains2023Sheet : FramedSheet() {
    /** roll: 7 digits; single: question to option 0..3; numeric: question to 4 digits ('X' = none), a trailing '.' fills the decimal point. */
    var roll = "4036172"
    val single = mutableMapOf<Int, Int>()
    val numeric = mutableMapOf<Int, String>()

    private val xl = 150.0
    private val d = 1500.0
    private val y0 = 295.0
    private val p = 34.0
    private val columns = doubleArrayOf(xl, xl + 0.28 * d, xl + 0.52 * d, xl + 0.76 * d, xl + d)

    private fun at(column: Int, halfRow: Int, ratio: Double) =
        Point(columns[column] + (columns[column + 1] - columns[column]) * ratio, y0 + halfRow * p / 2)

    /** Centre of option [s] of single-choice question [q]. */
    fun option(q: Int, s: Int): Point {
        val first = q - (q - 1) % 10
        val row = (q - 1) % 10 + mapOf(1 to 16, 11 to 16, 31 to 37, 41 to 37, 61 to 58, 71 to 58).getValue(first)
        return at(0, row, (45.0 * s + if ((first - 1) % 30 == 0) 95 else 320) / 540)
    }

    private fun numericBlock(q: Int) = when (q) { in 21..30 -> 1; in 51..60 -> 2; else -> 3 } to (q - 1) % 30 - 20

    /** Centre of digit [digit] at position [n] (0..3) of numeric question [q]. */
    fun digit(q: Int, n: Int, digit: Int): Point {
        val (column, k) = numericBlock(q)
        val ratio = (if (digit < 5) intArrayOf(53, 90, 127, 160) else intArrayOf(70, 110, 145, 179))[n] / 300.0
        return at(column, 7 * k + 2 + digit % 5, ratio)
    }

    private fun dot(q: Int): Point {
        val (column, k) = numericBlock(q)
        return at(column, 7 * k + 6, 56 / 84.0)
    }

    override fun draw(m: Mat) {
        for (x in columns) for (i in 0..35) mark(m, x, y0 + i * p, 24.0)
        for (j in 0..6) for (i in 0..9) bubble(m, at(0, i + 1, (42.0 * j + 175) / 500), roll[j] == '0' + i, 6)
        for (q in (1..20) + (31..50) + (61..80)) for (s in 0..3) bubble(m, option(q, s), single[q] == s, 6)
        for (q in (21..30) + (51..60) + (81..90)) {
            val chars = numeric[q] ?: "XXXX"
            for (n in 0..3) for (v in 0..9) bubble(m, digit(q, n, v), chars[n] == '0' + v, 6)
            bubble(m, dot(q), chars.endsWith("."), 6)
        }
    }
}
