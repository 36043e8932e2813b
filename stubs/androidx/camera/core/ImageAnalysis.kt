// Stand-in for the camera (CameraX): the camera sees the image file named by the system property
// elretor.camera.image; while the bound lifecycle is resumed the analyzer gets its frames (YUV_420_888,
// at the file's size) on its executor, the next one only after the last is closed. No file: no frames.
package androidx.camera.core

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.media.Image
import android.util.Size
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setTargetResolution(resolution: Size) = this // the frames come at the file's size
        fun setBackpressureStrategy(strategy: Int) = this // one frame at a time: keep only latest
        fun build() = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private var resumed = false
    private var busy = false // a frame is scheduled or not yet closed

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        synchronized(this) { this.executor = executor; this.analyzer = analyzer }
        next(0)
    }

    internal fun setResumed(resumed: Boolean) {
        synchronized(this) { this.resumed = resumed }
        next(0)
    }

    private fun next(delayMs: Long) {
        synchronized(this) { if (!resumed || busy || analyzer == null) return; busy = true }
        camera.schedule({ deliver() }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun deliver() {
        val frame = if (synchronized(this) { resumed }) CameraImageFile.frame() else null
        val (executor, analyzer, proxy) = synchronized(this) {
            // When the file is missing or unreadable, busy is cleared and nothing is scheduled
            // again, so no further frame comes until setAnalyzer or a lifecycle change calls next;
            // a bound CameraX ImageAnalysis keeps sending frames while its camera runs.
            if (frame == null || !resumed) { busy = false; return }
            Triple(executor!!, analyzer!!, Proxy(frame))
        }
        executor.execute { analyzer.analyze(proxy) }
    }

    private inner class Proxy(override val image: Image) : ImageProxy {
        private val closed = AtomicBoolean()
        override fun close() {
            if (closed.getAndSet(true)) return
            image.close()
            synchronized(this@ImageAnalysis) { busy = false }
            // The next frame is read from the file at least 33 ms after this close, whereas
            // CameraX with STRATEGY_KEEP_ONLY_LATEST passes on the newest frame it held while this
            // one was open as soon as it is closed.
            next(FRAME_MS)
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        private const val FRAME_MS = 33L // about 30 frames a second at most
        private val camera = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "camera-stand-in").apply { isDaemon = true }
        }
    }
}

/** The file's pixels as NV21 (full-range BT.601, as a camera's YUV_420_888 with interleaved chroma). */
private object CameraImageFile {
    private var key: Pair<String, Long>? = null
    private var nv21 = ByteArray(0)
    private var width = 0
    private var height = 0

    @Synchronized
    fun frame(): Image? {
        val path = System.getProperty("elretor.camera.image") ?: return null
        val file = File(path)
        if (key != path to file.lastModified()) {
            val bitmap = BitmapFactory.decodeFile(path) ?: return null
            width = bitmap.width
            height = bitmap.height
            val argb = IntArray(width * height)
            bitmap.getPixels(argb, 0, width, 0, 0, width, height)
            nv21 = toNv21(argb, width, height)
            key = path to file.lastModified()
        }
        return FrameImage(nv21.copyOf(), width, height)
    }

    private fun toNv21(argb: IntArray, w: Int, h: Int): ByteArray {
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        val out = ByteArray(w * h + cw * ch * 2)
        for (i in argb.indices) {
            val c = argb[i]
            out[i] = (0.299 * (c shr 16 and 255) + 0.587 * (c shr 8 and 255) + 0.114 * (c and 255) + 0.5)
                .toInt().coerceIn(0, 255).toByte()
        }
        for (y in 0 until ch) for (x in 0 until cw) {
            var r = 0.0; var g = 0.0; var b = 0.0; var n = 0
            for (yy in 2 * y until minOf(2 * y + 2, h)) for (xx in 2 * x until minOf(2 * x + 2, w)) {
                val c = argb[yy * w + xx]
                r += c shr 16 and 255; g += c shr 8 and 255; b += c and 255; n++
            }
            r /= n; g /= n; b /= n
            val o = w * h + (y * cw + x) * 2
            out[o] = (0.5 * r - 0.418688 * g - 0.081312 * b + 128.5).toInt().coerceIn(0, 255).toByte() // V
            out[o + 1] = (-0.168736 * r - 0.331264 * g + 0.5 * b + 128.5).toInt().coerceIn(0, 255).toByte() // U
        }
        return out
    }
}

/** One frame: Y plane, then V and U planes over the interleaved VU bytes (pixel stride 2). */
private class FrameImage(data: ByteArray, private val w: Int, private val h: Int) : Image() {
    private val time = System.nanoTime()
    private val framePlanes: Array<Image.Plane>

    init {
        mIsImageValid = true
        val ySize = w * h
        val chromaStride = (w + 1) / 2 * 2
        val vuSize = chromaStride * ((h + 1) / 2)
        framePlanes = arrayOf<Image.Plane>(
            FramePlane(ByteBuffer.wrap(data, 0, ySize).slice(), w, 1),
            FramePlane(ByteBuffer.wrap(data, ySize + 1, vuSize - 1).slice(), chromaStride, 2), // U
            FramePlane(ByteBuffer.wrap(data, ySize, vuSize - 1).slice(), chromaStride, 2), // V
        )
    }

    override fun getFormat(): Int { throwISEIfImageIsInvalid(); return ImageFormat.YUV_420_888 }
    override fun getWidth(): Int { throwISEIfImageIsInvalid(); return w }
    override fun getHeight(): Int { throwISEIfImageIsInvalid(); return h }
    override fun getTimestamp(): Long { throwISEIfImageIsInvalid(); return time }
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes(): Array<Image.Plane> { throwISEIfImageIsInvalid(); return framePlanes }
    override fun close() { mIsImageValid = false }

    private class FramePlane(private val data: ByteBuffer, private val rows: Int, private val pixels: Int) : Image.Plane() {
        override fun getRowStride() = rows
        override fun getPixelStride() = pixels
        override fun getBuffer(): ByteBuffer = data
    }
}
