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
 * A sheet for the screens that find the page by its outline (detectOMR) and straighten it with
 * fourPointTransform(…, 200, 50): drawn upright inside a thick grey frame on an 1800 px square,
 * saved turned a quarter left, as the camera sees it (the screens turn frames right). Empty
 * bubbles are drawn light (they drop out at the screens' thresholds), filled ones black.
 */
abstract class FramedSheet {
    protected val n = 1800
    protected val frame = doubleArrayOf(100.0, 250.0, 1700.0, 1550.0) // outer left, top, right, bottom

    protected abstract fun draw(m: Mat)

    /** A timing mark [w] wide and 16 tall centred on ([x], [y]). */
    protected fun mark(m: Mat, x: Double, y: Double, w: Double = 30.0) =
        Imgproc.rectangle(m, Point(x - w / 2, y - 8), Point(x + w / 2, y + 8), Scalar(0.0, 0.0, 0.0), -1)

    protected fun bubble(m: Mat, pt: Point, filled: Boolean, r: Int = 7) =
        Imgproc.circle(m, pt, r, if (filled) Scalar(0.0, 0.0, 0.0) else Scalar(200.0, 200.0, 200.0), if (filled) -1 else 1)

    /** Where a point of the drawn sheet lands in the screen's straightened frame (the outline stretched by 200 x 50, centred in a square). */
    fun onScreen(pt: Point): Point {
        val w = frame[2] - frame[0]; val h = frame[3] - frame[1]
        val side = screenSide()
        return Point((side - w - 200) / 2 + (pt.x - frame[0]) * (w + 200) / w, (side - h - 50) / 2 + (pt.y - frame[1]) * (h + 50) / h)
    }

    /** The side of the straightened frame's square. */
    fun screenSide() = maxOf(frame[2] - frame[0] + 200, frame[3] - frame[1] + 50)

    fun write(file: File): File {
        OpenCVLoader.initDebug()
        val m = Mat(n, n, CvType.CV_8UC3, Scalar(255.0, 255.0, 255.0))
        // Mid grey: its edge outlines the page for detectOMR, and it drops out at the screens'
        // ink thresholds (a black frame would leave a contour holding every bubble).
        Imgproc.rectangle(m, Point(frame[0] + 12, frame[1] + 12), Point(frame[2] - 12, frame[3] - 12), Scalar(140.0, 140.0, 140.0), 24)
        draw(m)
        val turned = Mat()
        Core.rotate(m, turned, Core.ROTATE_90_COUNTERCLOCKWISE)
        Imgcodecs.imwrite(file.path, turned)
        return file
    }
}
