// Stand-in for OpenCV's Android Utils (whose native half is Android's): Bitmap <-> Mat over the Bitmap's pixels.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvException
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {
    /** Gives [mat] the bitmap's pixels as CV_8UC4 in RGBA order, at the bitmap's size. */
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val w = bmp.width
        val h = bmp.height
        val argb = IntArray(w * h)
        bmp.getPixels(argb, 0, w, 0, 0, w, h)
        val rgba = ByteArray(w * h * 4)
        for (i in argb.indices) {
            val c = argb[i]
            rgba[4 * i] = (c shr 16).toByte()
            rgba[4 * i + 1] = (c shr 8).toByte()
            rgba[4 * i + 2] = c.toByte()
            rgba[4 * i + 3] = (c ushr 24).toByte()
        }
        mat.create(h, w, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }

    /** Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) [mat] of the bitmap's size into [bmp]. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        val w = bmp.width
        val h = bmp.height
        if (mat.dims() != 2 || mat.rows() != h || mat.cols() != w) throw CvException("matToBitmap: size differs")
        val rgbaMat = Mat()
        when (mat.type()) {
            CvType.CV_8UC1 -> Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA)
            CvType.CV_8UC3 -> Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_RGB2RGBA)
            CvType.CV_8UC4 -> mat.copyTo(rgbaMat)
            else -> throw CvException("matToBitmap: type must be CV_8UC1, CV_8UC3 or CV_8UC4")
        }
        val rgba = ByteArray(w * h * 4)
        rgbaMat.get(0, 0, rgba)
        rgbaMat.release()
        val argb = IntArray(w * h) { i ->
            (rgba[4 * i + 3].toInt() and 255 shl 24) or (rgba[4 * i].toInt() and 255 shl 16) or
                (rgba[4 * i + 1].toInt() and 255 shl 8) or (rgba[4 * i + 2].toInt() and 255)
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h)
    }
}
