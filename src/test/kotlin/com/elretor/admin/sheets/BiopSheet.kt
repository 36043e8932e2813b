package com.elretor.admin.sheets

import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import java.io.File

/**
 * The BIOP sheet (JEE Main 2020 family, Mains2020Utils): a white sheet on a dark table, 24 timing
 * marks down each side, 18 marks (rows 6-23) at 1/3 and 2/3 of the way across, 6 marks (rows 0-5)
 * at 75/143. Points are in sheet pixels; the sheet's top left lies at [at] in the camera's view.
 */
class BiopSheet {
    val w = 1800.0; val h = 1900.0; val at = Point(100.0, 50.0)
    private val left = 80.0; private val right = 1720.0; private val d = right - left
    private fun row(k: Double) = 120.0 + 74 * k
    private val filled = mutableListOf<Point>()

    private val third = left + d * 75 / 143
    private val marks = (0..23).flatMap { listOf(Point(left, row(it * 1.0)), Point(right, row(it * 1.0))) }

    /** The inner lines' marks are round: the screen looks for a contour point within 5 px of the line. */
    private val inner = (6..23).flatMap { listOf(Point(left + d / 3, row(it * 1.0)), Point(left + 2 * d / 3, row(it * 1.0))) } +
        (0..5).map { Point(third, row(it * 1.0)) }

    /** Rows of the roll number and section I: between marks (+0.07 of a step) or on them (+0.1). */
    private fun oneRow(r: Int) = if (r % 2 == 0) row(r / 2 + 0.5) + 0.07 * 74 else row((r + 1) / 2.0) + 0.1 * 74

    /** Section II rows: five groups over marks 6-23, alternately of four and three marks. */
    private fun twoRow(i: Int): Double {
        val g = i / 5; val k = i % 5
        val first = intArrayOf(0, 4, 7, 11, 14)[g]
        return row(6 + first + (if (g % 2 == 0) 0.5 else 0.0) + k * 0.5)
    }

    private fun across(a: Double, b: Double, f: Double, y: Double) = Point(a + (b - a) * f, y)

    fun roll(column: Int, digit: Int) = across(third, right, (3.0 * column + 45) / 69, oneRow(digit))

    /** Section I: subject 0 maths, 1 physics, 2 chemistry; question 0-19, option 0-3. */
    fun one(subject: Int, q: Int, p: Int): Point {
        val half = if (q < 10) 0.0 else 18.0
        return when (subject) {
            0 -> across(left, third, (6 + half + 3 * p) / 75, oneRow(q % 10))
            1 -> across(left, third, (42 + half + 3 * p) / 75, oneRow(q % 10))
            else -> across(third, right, (5.5 + half + 3 * p) / 69, oneRow(q % 10))
        }
    }

    /** Section II: subject's question 0-4, place 0-3, digit 0-9. */
    fun two(subject: Int, n: Int, place: Int, digit: Int): Point {
        val l = digit < 5
        val f = if (place == 3) 3 * (if (l) 24.5 else 26.5) / 144 else 3 * ((if (l) 6.25 else 8.25) + place * 6.15) / 150
        val a = left + subject * d / 3
        return across(a, a + d / 3, f, twoRow(n * 5 + digit % 5))
    }

    fun fill(p: Point) = apply { filled.add(p) }

    /** Where sheet point [p] lies in the screen's straightened sheet (stretched by 200 and 50 px, then squared). */
    fun straightened(p: Point) = Point(p.x * (w + 200) / w, p.y * (h + 50) / h + ((w + 200) - (h + 50)) / 2)

    fun write(file: File, blank: Boolean = false): File {
        OpenCVLoader.initDebug()
        val img = Mat(2000, 2000, CvType.CV_8UC3, Scalar.all(if (blank) 255.0 else 50.0))
        if (!blank) {
            Imgproc.rectangle(img, at, Point(at.x + w, at.y + h), Scalar.all(255.0), -1)
            marks.forEach { Imgproc.rectangle(img, Point(at.x + it.x - 12, at.y + it.y - 8), Point(at.x + it.x + 12, at.y + it.y + 8), Scalar.all(0.0), -1) }
            inner.forEach { Imgproc.circle(img, Point(at.x + it.x, at.y + it.y), 9, Scalar.all(0.0), -1, Imgproc.LINE_AA) }
            filled.forEach { Imgproc.circle(img, Point(at.x + it.x, at.y + it.y), 8, Scalar.all(0.0), -1, Imgproc.LINE_AA) }
        }
        // the screen turns the camera's frame a quarter clockwise: the file holds it turned back
        Core.rotate(img, img, Core.ROTATE_90_COUNTERCLOCKWISE)
        Imgcodecs.imwrite(file.path, img)
        return file
    }
}
