package com.elretor.admin.sheets

import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.CvType
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

/**
 * A sheet of the timing-grid family (200 questions, NEET 2021, BIOP): vertical columns of square
 * timing marks (a column's marks are its "vertical points"), bubbles on the lines between the marks
 * of two columns at fractions of that line. Drawn in sheet coordinates on a white square of [size]
 * px (as the screen sees it once it has turned the frame upright), turned by [angleDeg] about the centre (a camera never sees the sheet quite level).
 * [columns][c] holds column c's mark centres (x, y), top to bottom.
 */
class TimingGridSheet(val size: Int, val columns: List<List<Point>>, val angleDeg: Double = 1.0, val mark: Int = 24, val radius: Int = 9) {
    private val filled = mutableListOf<Point>()
    private val extra = mutableListOf<Point>()

    /** Column [c]'s point at row position [r] (fractional rows lie between two marks). */
    fun columnAt(c: Int, r: Double): Point {
        val i = r.toInt(); val f = r - i
        val a = columns[c][i]; val b = if (f == 0.0) a else columns[c][i + 1]
        return Point(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)
    }

    /** The bubble at fraction [f] of the way from column [c] to column [c]+1 at row position [r]. */
    fun bubble(c: Int, r: Double, f: Double): Point {
        val a = columnAt(c, r); val b = columnAt(c + 1, r)
        return Point(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)
    }

    fun fill(p: Point) = apply { filled.add(p) }

    /** A further marker (e.g. a corner marker not in a column). */
    fun marker(p: Point) = apply { extra.add(p) }

    /** Where sheet point [p] lands on the image. */
    fun onImage(p: Point): Point {
        val a = Math.toRadians(angleDeg); val c = size / 2.0
        val x = p.x - c; val y = p.y - c
        return Point(c + x * cos(a) - y * sin(a), c + x * sin(a) + y * cos(a))
    }

    fun write(file: File): File {
        OpenCVLoader.initDebug()
        val img = Mat(size, size, CvType.CV_8UC3, Scalar(255.0, 255.0, 255.0))
        val h = mark / 2.0
        (columns.flatten() + extra).forEach { m ->
            val corners = listOf(Point(m.x - h, m.y - h), Point(m.x + h, m.y - h), Point(m.x + h, m.y + h), Point(m.x - h, m.y + h))
            Imgproc.fillPoly(img, listOf(MatOfPoint(*corners.map(::onImage).toTypedArray())), Scalar(0.0, 0.0, 0.0), Imgproc.LINE_AA)
        }
        filled.forEach { Imgproc.circle(img, onImage(it), radius, Scalar(0.0, 0.0, 0.0), -1, Imgproc.LINE_AA) }
        // the screens turn the camera's frame a quarter clockwise (Core.rotate 0): the file holds it turned back
        Core.rotate(img, img, Core.ROTATE_90_COUNTERCLOCKWISE)
        Imgcodecs.imwrite(file.path, img)
        return file
    }
}
