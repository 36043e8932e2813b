// Stand-in for the camera (CameraX): binds the use cases to a lifecycle; ImageAnalysis's stand-in makes the frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val analyses = useCases.filterIsInstance<ImageAnalysis>()
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // This stub sends frames only while the lifecycle is RESUMED, but CameraX runs
                // bound use cases from ON_START to ON_STOP.
                analyses.forEach { it.setResumed(event.targetState == Lifecycle.State.RESUMED) }
                if (event == Lifecycle.Event.ON_DESTROY) source.lifecycle.removeObserver(this)
            }
        })
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
