package com.elretor.admin.sheets

import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import java.io.File
import java.nio.file.Files

/**
 * A JEE Advanced 2020 sheet (paper 1 or 2), laid out where Adv20Utils and the screens look, in the
 * frame the screens read (after their perspective transform): timing columns 150 units apart
 * (first at 0, a short one at 35 = 7/30, one at 50 = 1/3, one at 100 = 2/3, last at 150), rows one
 * timing mark apart. Paper 1: columns of 32 marks, the 35-column rows 0-8, the 50-column rows 9-31;
 * paper 2: 33 marks, rows 0-10 and 11-32. Bubbles are light (not read); marked ones are dark.
 */
class Adv20Sheet(private val paper: Int) {
    init { OpenCVLoader.initDebug() }
    private val u = 8.0 // px per unit
    private val d = 32.0 // px per row
    private val x0 = 80.0
    private val y0 = 80.0
    private val rows = if (paper == 1) 32 else 33
    private val width = (2 * x0 + 150 * u).toInt()
    private val height = (2 * y0 + (rows - 1) * d).toInt()
    private val marked = mutableListOf<Point>()

    /** The side of the square frame the screen shows. */
    val side get() = width

    /** Where (unit, row) lies in the square frame the screen shows and taps on. */
    fun inFrame(p: Point) = Point(x0 + p.x * u, y0 + p.y * d + (width - height) / 2)

    fun roll(digits: String) = apply {
        digits.forEachIndexed { i, c -> marked += Point(121.5 + 3.5 * i, (c - '0' + 1) / 2.0 + 0.1) }
    }

    /** Option [j] (0-3) of question [i] (0-5) of subject [s] (0 phy, 1 chem, 2 math), section 1 or 2. */
    fun option(s: Int, section: Int, i: Int, j: Int): Point = if (paper == 1) {
        val x = when (s) { 0 -> 35 * (12 + 3.8 * j) / 35.5; 1 -> 35 + 65 * (21.5 + 3.65 * j) / 64.5; else -> 35 + 65 * (47.5 + 3.6 * j) / 64.5 }
        Point(x, 5.0 * (section - 1) + 0.5 + i / 2.0 + 0.1)
    } else if (section == 1) { // paper 2 section 1: one digit j (0-9) per question
        val x = when (s) { 0 -> 35 * (11 + 3.5 * i) / 35.5; 1 -> 35 + 65 * (11 + 3.5 * i) / 64.5; else -> 35 + 65 * (39.5 + 3.5 * i) / 64.5 }
        Point(x, (j + 1) / 2.0 + if (j >= 4) 0.1 else 0.0)
    } else {
        val x = when (s) { 0 -> 35 * (11 + 3.5 * j) / 35.5; 1 -> 35 + 65 * (18 + 3.5 * j) / 64.5; else -> 35 + 65 * (46.5 + 3.5 * j) / 64.5 }
        Point(x, 7 + i / 2.0 + 0.1)
    }

    fun mark(s: Int, section: Int, i: Int, vararg options: Int) = apply { options.forEach { marked += option(s, section, i, it) } }

    /** A dark speck at unit [x], row [row] that is no bubble, e.g. a dot printed above a timing column. */
    fun speck(x: Double, row: Double) = apply { marked += Point(x, row) }

    private val numberRow = if (paper == 1) 11.0 else 12.5

    /** Digit [k] in column [c] (0-6) of numerical question [i] (0-5) of subject [s]. */
    fun digit(s: Int, i: Int, c: Int, k: Int) =
        Point(50.0 * s + (if (k < 5) 6.5 else 8.5) + 6.15 * c, numberRow + 3.5 * i + (k % 5) / 2.0)

    /** Numerical question [i] of subject [s]: [value] such as "-12.5", digits from the first column. */
    fun number(s: Int, i: Int, value: String) = apply {
        var c = 0
        for (ch in value) when (ch) {
            '-' -> marked += Point(50.0 * s + 3.1, numberRow + 1 + 3.5 * i)
            '.' -> marked += Point(50.0 * s + 10.5 + 6.15 * (c - 1), numberRow - 0.5 + 3.5 * i)
            else -> marked += digit(s, i, c++, ch - '0')
        }
    }

    /** The sheet as the camera sees it: a page on a grey table, turned so the screen's quarter turn sets it upright. */
    fun write(): File {
        val sheet = Mat(height, width, CvType.CV_8UC3, Scalar.all(255.0))
        val columns = listOf(0.0 to (0 until rows), 150.0 to (0 until rows), 100.0 to (0 until rows),
            50.0 to ((if (paper == 1) 9 else 11) until rows), 35.0 to (0 until (if (paper == 1) 9 else 11)))
        for ((x, range) in columns) for (r in range) {
            val c = Point(x0 + x * u, y0 + r * d)
            Imgproc.rectangle(sheet, Point(c.x - 2, c.y - 6), Point(c.x + 2, c.y + 6), Scalar.all(0.0), -1)
        }
        val light = mutableListOf<Point>()
        for (i in 0..6) for (k in 0..9) light += Point(121.5 + 3.5 * i, (k + 1) / 2.0 + 0.1)
        for (s in 0..2) for (i in 0..5) {
            for (j in 0..3) { light += option(s, 2, i, j); if (paper == 1) light += option(s, 1, i, j) }
            if (paper == 2) for (k in 0..9) light += option(s, 1, i, k)
            for (c in 0..6) for (k in 0..9) light += digit(s, i, c, k)
        }
        for (p in light) Imgproc.circle(sheet, Point(x0 + p.x * u, y0 + p.y * d), 6, Scalar.all(200.0), 1)
        for (p in marked) Imgproc.circle(sheet, Point(x0 + p.x * u, y0 + p.y * d), 6, Scalar.all(20.0), -1)
        return camera(sheet)
    }

    companion object {
        init { OpenCVLoader.initDebug() }

        /** The screens stretch the page they find by 200 px across and 50 down: the page is drawn that much smaller. */
        fun camera(sheet: Mat): File {
            val page = Mat()
            Imgproc.resize(sheet, page, Size(sheet.cols() - 200.0, sheet.rows() - 50.0), 0.0, 0.0, Imgproc.INTER_AREA)
            val side = 1400
            val frame = Mat(side, side, CvType.CV_8UC3, Scalar.all(160.0))
            page.copyTo(frame.submat(Rect((side - page.cols()) / 2, (side - page.rows()) / 2, page.cols(), page.rows())))
            Core.rotate(frame, frame, Core.ROTATE_90_COUNTERCLOCKWISE)
            return png("adv-sheet").also { Imgcodecs.imwrite(it.path, frame) }
        }

        fun png(name: String): File = Files.createTempFile(name, ".png").toFile().apply { deleteOnExit() }

        /** A frame with no sheet in it. */
        fun blank(): File = png("blank").also { Imgcodecs.imwrite(it.path, Mat(1400, 1400, CvType.CV_8UC3, Scalar.all(255.0))) }
    }
}
