// STAND-IN, not the real CameraX library (androidx.camera.lifecycle): binds and unbinds use cases
// without any camera. Only the members the app calls.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /** Marks the use cases bound; a use case already bound elsewhere is refused, as in CameraX. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        useCases.forEach { require(!it.isBound || it in bound) { "Use case already bound to a different lifecycle." } }
        useCases.forEach { it.isBound = true; if (it !in bound) bound += it }
    }

    fun unbindAll() {
        bound.forEach { it.isBound = false }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /** Already resolved: the listener runs at once on the given executor. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
