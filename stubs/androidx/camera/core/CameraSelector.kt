// CameraX's CameraSelector without a camera device: there is one camera, the image file that ImageAnalysis reads.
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
