// CameraX's opt-in marker of ImageProxy.image.
package androidx.camera.core

@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage
