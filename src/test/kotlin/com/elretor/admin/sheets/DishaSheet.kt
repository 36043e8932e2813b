package com.elretor.admin.sheets

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * The Disha Olympiad 50-question sheet (DishaOlympiad50Questions, DishaUtils). Four columns of 30
 * timing marks at even pitch: L, L + D/3, L + 2D/3 and R = L + D. Options of questions 1-20 sit
 * between the first two columns, 21-40 between the middle two, 41-50 between the last two below
 * mark 15; two question rows per three marks (on mark 3i and half way between marks 3i+1 and
 * 3i+2), option s at (16.5 + 9s)/54 of the way across. The roll number: digit value i on mark i,
 * position j at D·(19.5 + 4.25j)/165 right of the third column.
 */
class DishaSheet : FramedSheet() {
    /** roll: 7 digits; answers: question (1..50) to option 0..3. */
    var roll = "3150824"
    val answers = mutableMapOf<Int, Int>()
    /** A printed dash in each column's band just below its last mark: 31 candidates, the 30 marks on top. */
    var dashes = false

    private val xl = 170.0
    private val d = 1460.0
    private val y0 = 300.0
    private val p = 40.0
    private val columns = doubleArrayOf(xl, xl + d / 3, xl + 2 * d / 3, xl + d)

    private fun rowY(ref: Int) = y0 + (3 * (ref / 2) + (if (ref % 2 == 0) 0.0 else 1.5)) * p

    /** Centre of option [s] of question [q]. */
    fun option(q: Int, s: Int): Point {
        val block = (q - 1) / 20
        val ref = if (block < 2) (q - 1) % 20 else 10 + (q - 41)
        val a = columns[block]
        return Point(a + (columns[block + 1] - a) * (16.5 + 9 * s) / 54, rowY(ref))
    }

    private fun rollDigit(j: Int, i: Int) = Point(columns[2] + d * (19.5 + 4.25 * j) / 165, y0 + i * p)

    override fun draw(m: Mat) {
        // Inner marks are narrow: the screen takes a contour whose points lie within 15 px of the line.
        for ((c, x) in columns.withIndex()) for (i in 0..29) mark(m, x, y0 + i * p, if (c == 0 || c == 3) 30.0 else 12.0)
        for (q in 1..50) for (s in 0..3) bubble(m, option(q, s), answers[q] == s, 9)
        for (j in 0..6) for (i in 0..9) bubble(m, rollDigit(j, i), roll[j] == '0' + i, 9)
        if (!dashes) return
        // Outer columns: below the run, off the column's line. Inner ones: right of the last mark and a
        // little lower (there the screen takes only contours above the outer columns' last marks).
        val bottom = y0 + 29 * p
        for ((from, to) in listOf(xl - 10 to xl + 110, xl + d - 110 to xl + d + 10)) dash(m, from, to, bottom + 36)
        for (c in 1..2) dash(m, columns[c] + 12, columns[c] + 72, bottom)
    }

    private fun dash(m: Mat, from: Double, to: Double, top: Double) {
        Imgproc.rectangle(m, Point(from, top), Point(to, top + 8), Scalar(0.0, 0.0, 0.0), -1)
    }
}
