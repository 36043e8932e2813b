// Stand-in for the camera (CameraX): there is one camera, the image file of ImageAnalysis's stand-in.
package androidx.camera.core

class CameraSelector private constructor() {
    class Builder {
        fun requireLensFacing(lensFacing: Int) = this
        fun build() = CameraSelector()
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}
