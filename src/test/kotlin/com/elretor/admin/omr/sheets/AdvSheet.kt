package com.elretor.admin.omr.sheets

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import java.io.File

/**
 * A JEE Advanced answer sheet as the omr screens see it: white paper on a grey table, five columns
 * of [marks] evenly spaced timing marks (at [columns], fractions of the way from the left column to the
 * right one), and filled bubbles placed between two columns at a mark or half way between two
 * (the screens' refPointsArray indices), at a fraction of the way across. Empty bubbles are drawn
 * light, below the screens' threshold. Drawn upright, written turned a quarter left, since the
 * screens turn each camera frame a quarter right.
 */
class AdvSheet(private val columns: DoubleArray, private val marks: Int = 33, private val radius: Int = 6) {
    val size = 1400
    private val margin = 50.0 // the paper inside the frame
    private val left = 110.0
    private val right = 1290.0
    private val top = 120.0
    private val gap = (1280.0 - top) / (marks - 1)
    private val filled = mutableListOf<Point>()
    private val empty = mutableListOf<Point>()

    fun columnX(column: Int) = left + columns[column] * (right - left)

    /** The point [fraction] of the way from column [l] to [r], at refPointsArray index [ref]. */
    fun at(l: Int, r: Int, ref: Int, fraction: Double): Point {
        val y = top + ref * gap / 2
        return Point(columnX(l) + fraction * (columnX(r) - columnX(l)), y)
    }

    fun fill(p: Point) = apply { filled.add(p) }
    fun bubble(p: Point) = apply { empty.add(p) }

    /** Where [p] lands on the screen's square, straightened frame (its side: [frameSide]). */
    fun onFrame(p: Point): Point {
        val w = size - 2 * margin
        val sx = (w + 200) / w
        val sy = (w + 50) / w
        val pad = ((w + 200) - (w + 50)) / 2
        return Point((p.x - margin) * sx, (p.y - margin) * sy + pad)
    }

    val frameSide get() = size - 2 * margin + 200

    fun write(file: File): File {
        val m = Mat(size, size, CvType.CV_8UC3, Scalar(130.0, 130.0, 130.0))
        Imgproc.rectangle(m, Point(margin, margin), Point(size - margin, size - margin), Scalar(255.0, 255.0, 255.0), -1)
        for (c in columns.indices) for (k in 0 until marks) {
            val x = columnX(c)
            val y = top + k * gap
            Imgproc.rectangle(m, Point(x - 2, y - 5), Point(x + 2, y + 5), Scalar(0.0, 0.0, 0.0), -1)
        }
        empty.forEach { Imgproc.circle(m, it, radius, Scalar(190.0, 190.0, 190.0), 1) }
        filled.forEach { Imgproc.circle(m, it, radius, Scalar(0.0, 0.0, 0.0), -1) }
        Core.rotate(m, m, Core.ROTATE_90_COUNTERCLOCKWISE)
        Imgcodecs.imwrite(file.path, m)
        return file
    }

    companion object {
        /** A frame with no sheet in it. */
        fun blank(file: File): File {
            Imgcodecs.imwrite(file.path, Mat(1400, 1400, CvType.CV_8UC3, Scalar(200.0, 200.0, 200.0)))
            return file
        }
    }
}
