// Stand-in for android.graphics.YuvImage.compressToJpeg on the host (a Robolectric shadow): NV21 to ARGB to JPEG.
package com.elretor.admin.shadows

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.OutputStream
import kotlin.math.roundToInt

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var realYuvImage: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val yuv = realYuvImage
        // YUY2, which YuvImage also compresses, gives false in this stub.
        if (yuv.yuvFormat != ImageFormat.NV21) return false
        val data = yuv.yuvData
        val strides = yuv.strides
        val left = rectangle.left and 1.inv() // NV21 chroma covers 2x2 blocks: start on even pixels
        val top = rectangle.top and 1.inv()
        val w = rectangle.width()
        val h = rectangle.height()
        val vuStart = yuv.height * strides[0]
        val argb = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val py = top + y
            val px = left + x
            val lum = data[py * strides[0] + px].toInt() and 255
            val vu = vuStart + py / 2 * strides[1] + px / 2 * 2
            val v = (data[vu].toInt() and 255) - 128
            val u = (data[vu + 1].toInt() and 255) - 128
            val r = (lum + 1.402 * v).roundToInt().coerceIn(0, 255)
            val g = (lum - 0.344136 * u - 0.714136 * v).roundToInt().coerceIn(0, 255)
            val b = (lum + 1.772 * u).roundToInt().coerceIn(0, 255)
            argb[y * w + x] = (255 shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
