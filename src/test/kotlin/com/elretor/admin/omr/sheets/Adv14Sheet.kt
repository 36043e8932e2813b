package com.elretor.admin.omr.sheets

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import java.io.File
import kotlin.math.roundToInt

/**
 * A JEE Advanced 2014/2015 sheet as detectAdv14Points / detectAdv15Points look for it: a white sheet
 * on a grey table, four columns of 21 timing marks (the left and right edge columns and two inner
 * ones at the fractions [inner] of the way between them), bubbles printed in a light drop-out
 * colour, the filled ones black. Drawn upright in sheet pixels; [write] turns it a quarter
 * anticlockwise, as the camera sees it (the screen turns frames a quarter clockwise).
 */
class Adv14Sheet(val inner: List<Double>) {
    private val side = 1400
    private val sheetX = 175; private val sheetY = 100; private val sheetW = 1050; private val sheetH = 1200
    val xl = 215.0; val xr = 1185.0; val y0 = 160.0; val s = 54.0
    val d = xr - xl
    /** x of timing column [c]: 0 left edge, 1..inner.size the inner ones, then the right edge. */
    fun column(c: Int) = if (c == 0) xl else if (c > inner.size) xr else xl + d * inner[c - 1]
    /** y of reference row [r]: the timing marks and the midpoints between them, top down. */
    fun ref(r: Int) = y0 + r * s / 2
    /** y of the [k]-th reference row (0..9) of the block that starts at timing mark [mark]. */
    fun row(mark: Int, k: Int) = ref(2 * mark + k + 1)
    /** x of bubble [col] between timing columns [left] and [left]+1, by the screen's ratios. */
    fun x(left: Int, start: Double, raise: Double, region: Double, col: Int) =
        column(left) + (column(left + 1) - column(left)) * (start + col * raise) / region

    /** With [speck], each timing column has one more short dark mark 30 px above its first. */
    var speck = false
    private val bubbles = mutableListOf<Pair<Point, Boolean>>()
    fun bubble(x: Double, y: Double, filled: Boolean = false) { bubbles += Point(x, y) to filled }

    /** The drawn image file: with [blank], the table alone. */
    fun write(blank: Boolean = false): File {
        val m = Mat(side, side, CvType.CV_8UC3, Scalar(130.0, 130.0, 130.0))
        if (!blank) {
            Imgproc.rectangle(m, Point(sheetX.toDouble(), sheetY.toDouble()),
                Point((sheetX + sheetW - 1).toDouble(), (sheetY + sheetH - 1).toDouble()), Scalar.all(255.0), -1)
            for (c in 0..inner.size + 1) {
                val half = if (c == 0 || c > inner.size) 5 else 2 // inner marks thin: detection looks ±5 px about them
                val cx = column(c).roundToInt()
                for (i in 0 until 21) {
                    val cy = (y0 + i * s).roundToInt()
                    Imgproc.rectangle(m, Point((cx - half).toDouble(), (cy - 8).toDouble()),
                        Point((cx + half).toDouble(), (cy + 8).toDouble()), Scalar.all(0.0), -1)
                }
                if (speck) Imgproc.rectangle(m, Point((cx - half).toDouble(), y0 - 34), Point((cx + half).toDouble(), y0 - 26), Scalar.all(0.0), -1)
            }
            for ((p, filled) in bubbles) {
                if (filled) Imgproc.circle(m, p, 9, Scalar.all(0.0), -1)
                else Imgproc.circle(m, p, 9, Scalar(150.0, 170.0, 230.0), 1)
            }
        }
        Core.rotate(m, m, Core.ROTATE_90_COUNTERCLOCKWISE)
        val file = File.createTempFile("adv14sheet", ".png").apply { deleteOnExit() }
        Imgcodecs.imwrite(file.path, m)
        return file
    }

    /** Where sheet point ([x], [y]) lies in the square frame the screen reads and shows. */
    fun inFrame(x: Double, y: Double): Point {
        val w = sheetW + 200.0; val h = sheetH + 50.0; val sq = maxOf(w, h)
        return Point((x - sheetX) * w / sheetW + (sq - w) / 2, (y - sheetY) * h / sheetH + (sq - h) / 2)
    }
}
