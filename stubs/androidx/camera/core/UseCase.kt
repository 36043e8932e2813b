// CameraX's UseCase: what bindToLifecycle takes.
package androidx.camera.core

abstract class UseCase
