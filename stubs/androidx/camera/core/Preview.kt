// Stand-in for the camera (CameraX): the preview use case (nothing here shows it).
package androidx.camera.core

class Preview private constructor() : UseCase() {
    class Builder {
        fun build() = Preview()
    }
}
