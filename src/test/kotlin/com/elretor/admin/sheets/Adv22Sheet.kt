package com.elretor.admin.sheets

import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import java.io.File

/**
 * A JEE Advanced 2022 paper 2 sheet, laid out where Adv22Utils and the screen look, in the frame the
 * screen reads: five timing columns of 25 marks, 158 units apart end to end (0, 44, 82, 120, 158).
 * Roll number between 0 and 44; maths, physics, chemistry between 44-82, 82-120, 120-158: section I
 * (one digit, 8 questions) rows 0-5 and 7-12, section II (4 options, 6 questions) rows 15-18,
 * section III (4 options, 4 questions) rows 22-24. Bubbles are light (not read); marked ones are dark.
 */
class Adv22Sheet {
    init { OpenCVLoader.initDebug() }
    private val u = 8.0
    private val d = 40.0
    private val x0 = 80.0
    private val y0 = 80.0
    private val width = (2 * x0 + 158 * u).toInt()
    private val height = (2 * y0 + 24 * d).toInt()
    private val marked = mutableListOf<Point>()

    /** The side of the square frame the screen shows. */
    val side get() = width

    fun inFrame(p: Point) = Point(x0 + p.x * u, y0 + p.y * d + (width - height) / 2)

    private fun rollPoint(i: Int, k: Int) = Point(44 * (14.5 + 3.75 * i) / 44.5, (k + 1) / 2.0 + 0.1)

    fun roll(digits: String) = apply { digits.forEachIndexed { i, c -> marked += rollPoint(i, c - '0') } }

    /** Subject [s] (0 maths, 1 physics, 2 chemistry): digit [k] of section I question [q] (0-7). */
    fun digit(s: Int, q: Int, k: Int) = Point(44 + 38.0 * s + 7.6 * (q % 4 + 1), (if (q < 4) 0 else 7) + (k + 1) / 2.0)

    /** Option [j] of question [q] of section 2 (6 questions) or 3 (4 questions). */
    fun option(s: Int, section: Int, q: Int, j: Int) =
        Point(44 + 38.0 * s + 38 * (14.5 + 4 * j) / 37.5, (if (section == 2) 15.5 else 22.0) + q / 2.0)

    fun markDigit(s: Int, q: Int, vararg k: Int) = apply { k.forEach { marked += digit(s, q, it) } }
    fun mark(s: Int, section: Int, q: Int, vararg j: Int) = apply { j.forEach { marked += option(s, section, q, it) } }

    /** A dark speck at unit [x], row [row] that is no bubble, e.g. a dot printed above a timing column. */
    fun speck(x: Double, row: Double) = apply { marked += Point(x, row) }

    fun write(): File {
        val sheet = Mat(height, width, CvType.CV_8UC3, Scalar.all(255.0))
        for (x in listOf(0.0, 44.0, 82.0, 120.0, 158.0)) for (r in 0 until 25) {
            val c = Point(x0 + x * u, y0 + r * d)
            Imgproc.rectangle(sheet, Point(c.x - 2, c.y - 6), Point(c.x + 2, c.y + 6), Scalar.all(0.0), -1)
        }
        val light = mutableListOf<Point>()
        for (i in 0..6) for (k in 0..9) light += rollPoint(i, k)
        for (s in 0..2) {
            for (q in 0..7) for (k in 0..9) light += digit(s, q, k)
            for (q in 0..5) for (j in 0..3) light += option(s, 2, q, j)
            for (q in 0..3) for (j in 0..3) light += option(s, 3, q, j)
        }
        for (p in light) Imgproc.circle(sheet, Point(x0 + p.x * u, y0 + p.y * d), 6, Scalar.all(200.0), 1)
        for (p in marked) Imgproc.circle(sheet, Point(x0 + p.x * u, y0 + p.y * d), 6, Scalar.all(20.0), -1)
        return Adv20Sheet.camera(sheet)
    }
}
