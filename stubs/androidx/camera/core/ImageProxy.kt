// Stand-in for the camera (CameraX): a frame handed to ImageAnalysis.Analyzer.
package androidx.camera.core

import android.media.Image

interface ImageProxy : AutoCloseable {
    val image: Image?
    override fun close()
}
