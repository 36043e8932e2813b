/*
 * Converts a camera Image in YUV_420_888 layout into JPEG bytes and then into a decoded Bitmap.
 * getBitMap calls toJpegImage, which checks the format, repacks the three planes into one NV21
 * byte array through toYuvImage, and compresses the whole frame at the given quality. Input in any
 * other format throws IllegalArgumentException.
 */
package com.elretor.admin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import java.io.ByteArrayOutputStream

class BitmapUtils
{

    private fun toYuvImage(image: Image): YuvImage? {
        if (image.format != ImageFormat.YUV_420_888) {
            throw IllegalArgumentException("Invalid image format")
        }
        val width = image.width
        val height = image.height

        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        val yBuffer = yPlane.buffer // Y
        val uBuffer = uPlane.buffer // U
        val vBuffer = vPlane.buffer // V

        var rowStride = yPlane.rowStride

        var pos = 0

        // NV21 holds the full-resolution Y plane followed by interleaved chroma at quarter
        // resolution, so a 640x480 frame needs 307200 + 153600 = 460800 bytes.
        val nv21 = ByteArray((width * height * 1.5f).toInt())

        for (i in 0 ..< height)
        {
            for (j in 0 ..< width)
            {
                // Indexing by row stride and pixel stride skips any padding at row ends, so
                // exactly width bytes are copied from each row.
                nv21[pos++] = yBuffer[i*rowStride+j*yPlane.pixelStride]
            }
        }

        // The U plane's strides are used for both chroma planes
        rowStride = uPlane.rowStride

        val pixelStride = uPlane.pixelStride

        val uvWidth = width/2
        val uvHeight = height/2

        for (i in 0 ..< uvHeight)
        {
            for (j in 0 ..< uvWidth)
            {

                // NV21 stores each chroma pair as V then U, and both planes are sampled at half
                // width and half height.
                nv21[pos++] = vBuffer[i*rowStride+j*pixelStride]
                nv21[pos++] = uBuffer[i*rowStride+j*pixelStride]
            }
        }
        return YuvImage(nv21, ImageFormat.NV21, width, height, null)
    }

    fun toJpegImage(image: Image, imageQuality: Int): ByteArray? {
        if (image.format != ImageFormat.YUV_420_888) {
            throw IllegalArgumentException("Invalid image format")
        }

        val yuvImage = toYuvImage(image)
        // Convert YuvImage to Jpeg
        val width = image.width
        val height = image.height
        // use closes the stream once its bytes have been copied out.
        return ByteArrayOutputStream().use { out ->
            yuvImage!!.compressToJpeg(Rect(0, 0, width, height), imageQuality, out)
            out.toByteArray()
        }
    }

    fun getBitMap(image: Image, imageQuality: Int): Bitmap?
    {

        val jpegArray = toJpegImage(image, imageQuality)
        if (jpegArray != null) {
            return BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.size)
        }
        else
        {
            // Reached only when toJpegImage returns null.
            throw IllegalArgumentException("Invalid conversion")
        }
    }
}
