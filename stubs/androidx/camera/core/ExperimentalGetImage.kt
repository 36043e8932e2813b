// Stand-in for the camera (CameraX): the opt-in marker of ImageProxy.image.
package androidx.camera.core

@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage
