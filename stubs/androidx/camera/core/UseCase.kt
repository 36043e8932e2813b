// Stand-in for the camera (CameraX): what bindToLifecycle takes.
package androidx.camera.core

abstract class UseCase
