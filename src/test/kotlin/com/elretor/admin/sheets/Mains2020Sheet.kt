package com.elretor.admin.sheets

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * The JEE Main 2020 sheet (CameraActivityJeeMains2020, Mains2020Utils).
 * Columns of timing marks: L and R (24 each, even pitch), S1 at D/3 and S2 at 2D/3 (18, beside
 * L's rows 6..23), R6 at 75D/143 (6, beside L's rows 0..5); D = R - L. Bubbles sit where the
 * screen's ratios put them: section I and the roll number on the half rows of rows 0..5, section
 * II in groups of 4/3/4/3/4 marks, digits 0-4 ("l") and 5-9 ("r") on the five rows of a question.
 */
class Mains2020Sheet : FramedSheet() {
    /** roll: 7 digits; single: answers index (1..20, 26..45, 51..70) to option 0..3; numeric: index (21..25, 46..50, 71..75) to the answer's 7 characters ("XX42.5X"). */
    var roll = "2407513"
    val single = mutableMapOf<Int, Int>()
    val numeric = mutableMapOf<Int, String>()
    /** Small ink dots (radius 5) off the grid, e.g. a speck in a timing column's band. */
    val specks = mutableListOf<Point>()

    private val xl = 170.0
    private val d = 1460.0
    private val y0 = 330.0
    private val p = 50.0
    private val xr6 = xl + 75 * d / 143
    private val s1 = xl + d / 3
    private val s2 = xl + 2 * d / 3

    /** Section I: question q (0..19) of a block, option j, between [a] and [b] at fraction (start + 18·[q≥10] + 3j)/[total] of a→b. */
    private fun sectionOne(a: Double, b: Double, start: Double, total: Double, q: Int, j: Int) =
        Point(a + (b - a) * (start + (if (q < 10) 0 else 18) + 3 * j) / total, halfRow(q % 10))

    private fun halfRow(k: Int) = y0 + (k + 1) * p / 2 + (if (k % 2 == 0) 0.07 else 0.1) * p

    /** Section II row r (0..24) below mark 6 of L: groups of 4, 3, 4, 3, 4 marks. */
    private fun groupRow(r: Int): Double {
        val g = r / 5; val t = r % 5
        val first = intArrayOf(0, 4, 7, 11, 14)[g]
        return y0 + (6 + first) * p + (if (g % 2 == 0) 0.5 + 0.5 * t else 0.5 * t) * p
    }

    private fun digitX(a: Double, h: Int, k: Int): Double {
        val r = k >= 5
        val num = when {
            h > 3 -> (h - 4) * 6.15 / 150 + (if (r) 35.25 else 33.25) / 144
            h == 3 -> (if (r) 26.5 else 24.5) / 144
            else -> h * 6.15 / 150 + (if (r) 8.25 else 6.25) / 150
        }
        return a + num * d
    }

    private fun dotX(a: Double): Double {
        val r = (30.25 / 144) / (1.0 / 3 - 30.25 / 150)
        return a + r / (1 + r) * d / 3
    }

    /** Centre of answers[index]'s bubble for option/digit [k] at position [h] (h is ignored in section I). */
    fun bubble(index: Int, k: Int, h: Int = 0): Point = when (index) {
        in 1..20 -> sectionOne(xl, xr6, 6.0, 75.0, index - 1, k)
        in 26..45 -> sectionOne(xl, xr6, 42.0, 75.0, index - 26, k)
        in 51..70 -> sectionOne(xr6, xl + d, 5.5, 69.0, index - 51, k)
        else -> {
            val a = when (index) { in 21..25 -> xl; in 46..50 -> s1; else -> s2 }
            val q = (index - 1) % 25 - 20
            Point(digitX(a, h, k), groupRow(q * 5 + k % 5))
        }
    }

    private fun dot(index: Int): Point {
        val a = when (index) { in 21..25 -> xl; in 46..50 -> s1; else -> s2 }
        return Point(dotX(a), groupRow(((index - 1) % 25 - 20) * 5 + 4))
    }

    private fun rollBubble(i: Int, j: Int) = Point(xr6 + (xl + d - xr6) * (45.0 + 3 * i) / 69, halfRow(j))

    override fun draw(m: Mat) {
        for (i in 0..23) { mark(m, xl, y0 + i * p); mark(m, xl + d, y0 + i * p) }
        // Inner marks are thin: the screen takes a contour whose points lie within 5 px of the line.
        for (i in 0..5) mark(m, xr6, y0 + i * p, 4.0)
        for (i in 6..23) { mark(m, s1, y0 + i * p, 4.0); mark(m, s2, y0 + i * p, 4.0) }
        for (index in (1..20) + (26..45) + (51..70)) for (j in 0..3) bubble(m, bubble(index, j), single[index] == j)
        for (index in (21..25) + (46..50) + (71..75)) {
            val chars = numeric[index] ?: "XXXXXXX"
            for (h in 0..5) {
                val c = chars[if (h > 3) h + 1 else h]
                for (k in 0..9) bubble(m, bubble(index, k, h), c == '0' + k)
            }
            bubble(m, dot(index), chars[4] == '.')
        }
        for (i in 0..6) for (j in 0..9) bubble(m, rollBubble(i, j), roll[i] == '0' + j)
        specks.forEach { bubble(m, it, true, 5) }
    }
}
