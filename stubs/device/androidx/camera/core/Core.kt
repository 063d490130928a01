// STAND-IN, not the real CameraX library (androidx.camera.core): no camera hardware behind it.
// Preview shows nothing, ImageAnalysis delivers no frames, and ImageCapture.takePicture writes a
// plain placeholder JPEG (a small solid-colour bitmap) to the given file and reports it saved.
// Only the members the app calls.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import java.io.File
import java.util.concurrent.Executor

/** Base of the use cases that ProcessCameraProvider binds. */
abstract class UseCase {
    /** Set while bound to a lifecycle by ProcessCameraProvider. */
    var isBound = false
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(1)
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) { this.provider = provider }

    class Builder {
        fun build() = Preview()
    }
}

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class ExperimentalGetImage

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    val width: Int
    val height: Int
    override fun close()
}

class ImageAnalysis private constructor(val backpressureStrategy: Int) : UseCase() {
    interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    /** Kept only; the stand-in has no camera, so it is never called. */
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = analyzer }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setBackpressureStrategy(s: Int): Builder = apply { strategy = s }
        fun build() = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)

class ImageCapture private constructor(val captureMode: Int) : UseCase() {
    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor(val savedFile: File)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Writes a 64×48 grey JPEG to the target file; fails as CameraX does when not bound. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        if (!isBound) {
            executor.execute {
                callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
            }
            return
        }
        val result = runCatching {
            val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
            bmp.eraseColor(Color.GRAY)
            options.file.absoluteFile.parentFile?.mkdirs()
            options.file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            bmp.recycle()
        }
        executor.execute {
            result.fold(
                { callback.onImageSaved(OutputFileResults(options.file)) },
                { callback.onError(ImageCaptureException(ERROR_FILE_IO, it.message ?: "file", it)) },
            )
        }
    }

    class Builder {
        private var mode = CAPTURE_MODE_MINIMIZE_LATENCY
        fun setCaptureMode(m: Int): Builder = apply { mode = m }
        fun build() = ImageCapture(mode)
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_FILE_IO = 1
        const val ERROR_INVALID_CAMERA = 4
    }
}
