/*
 * Shows a full-screen camera screen that saves one photo into a given file and reports the outcome
 * through a callback. Three remembered values are shared by the setup listener, the shutter click
 * and the save callbacks: the bound capture use case, a busy flag and an optional message line.
 * All of them are written on the main thread. Setup runs inside the AndroidView factory and gets
 * the camera provider asynchronously. It then binds preview and capture to the enclosing activity,
 * and only after that does it publish the use case that enables the shutter.
 */
package com.zenriro.driver.hardware

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import java.io.File

/**
 * Photo capture — full-screen CameraX capture: live rear-camera preview, a shutter that
 * writes the shot to [target], and a cancel button. [onDone] receives true after a saved
 * shot and false on cancel; when the camera cannot be opened a note is shown instead.
 */
@Composable
fun PhotoCaptureView(target: File, title: String, onDone: (Boolean) -> Unit) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // Null when no ComponentActivity is found in the wrapper chain; the setup listener then shows
    // the failure message instead of binding.
    val activity = remember(context) { context.captureActivity() }
    // Stays null until binding succeeds, and the shutter is disabled while it is null, so taps
    // made before the provider future completes do nothing.
    val captureState = remember { mutableStateOf<ImageCapture?>(null) }
    // True from a shutter tap until the save or error callback fires; while true the shutter is
    // dimmed and disabled, so two captures cannot target the same file at once.
    val capturing = remember { mutableStateOf(false) }
    val infoText = remember { mutableStateOf<String?>(null) }

    // Unbind the camera lifecycle when the view leaves composition.
    DisposableEffect(Unit) {
        // This unbinds every use case held by the process-wide provider, not only this screen's.
        // get() waits for the provider future. Any throwable is swallowed so that leaving
        // composition never fails here.
        onDispose {
            try {
                ProcessCameraProvider.getInstance(context).get().unbindAll()
            } catch (_: Throwable) {
            }
        }
    }

    // This is remembered per activity so AndroidView keeps the same factory. The factory runs when
    // the view is created, so camera setup happens once per PreviewView.
    val create: (Context) -> PreviewView = remember(activity) {
        { ctx ->
            val previewView = PreviewView(ctx)
            previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
            val providerFuture = ProcessCameraProvider.getInstance(ctx)
            // The listener runs on the main executor after the future completes, so the state
            // writes below happen on the main thread.
            providerFuture.addListener(
                {
                    try {
                        val provider = providerFuture.get()
                        val preview = Preview.Builder().build()
                        preview.setSurfaceProvider(previewView.surfaceProvider)
                        val capture = ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .build()
                        if (activity != null) {
                            // Any earlier binding is cleared first, so preview and capture are
                            // bound together as the only use cases.
                            provider.unbindAll()
                            // The camera follows the activity's lifecycle rather than the
                            // composable's; the dispose effect above covers the case where the
                            // screen leaves composition while the activity stays alive.
                            provider.bindToLifecycle(
                                activity,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                capture,
                            )
                            // The capture use case is published only after bindToLifecycle
                            // returns, so the shutter cannot call takePicture on an unbound use
                            // case.
                            captureState.value = capture
                        } else {
                            infoText.value = T("Kamera açılamadı")
                        }
                    } catch (_: Throwable) {
                        // Any failure in getting the provider or binding shows the same message as
                        // the missing-activity case, and the shutter stays disabled.
                        infoText.value = T("Kamera açılamadı")
                    }
                },
                ContextCompat.getMainExecutor(ctx),
            )
            previewView
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = create, modifier = Modifier.fillMaxSize())

        // Title header.
        Column(
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(22.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = T("TUTANAK · FOTOĞRAF"),
                color = Color.White.copy(alpha = 0.7f),
                style = mono(10.5, 600, 0.1),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = title,
                color = Color.White,
                style = archivo(20.0, 800),
            )
        }

        // Bottom shutter + cancel.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The message and its spacer sit above the shutter only while a text is set; clearing
            // it to null removes both.
            infoText.value?.let { msg ->
                Text(
                    text = msg,
                    color = p.wn,
                    style = archivo(12.5, 600),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
            }

            // Shutter — white circle with a translucent ring.
            Box(
                modifier = Modifier
                    .size(78.dp)
                    .clip(CircleShape)
                    .background(if (capturing.value) Color.White.copy(alpha = 0.4f) else Color.White)
                    .border(4.dp, Color.White.copy(alpha = 0.55f), CircleShape)
                    .clickable(enabled = !capturing.value && captureState.value != null) {
                        // This re-checks the state at click time and ignores the tap if no use
                        // case has been published.
                        val capture = captureState.value ?: return@clickable
                        capturing.value = true
                        // A previous save-error message is cleared as a new attempt starts.
                        infoText.value = null
                        // The photo is written straight into target, so a retry after an error
                        // writes to the same file again.
                        val options = ImageCapture.OutputFileOptions.Builder(target).build()
                        capture.takePicture(
                            options,
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                                    capturing.value = false
                                    // The busy flag is reset before onDone(true), so the shutter
                                    // is usable again if the caller keeps this screen shown.
                                    onDone(true)
                                }
                                override fun onError(exception: ImageCaptureException) {
                                    capturing.value = false
                                    // On error the screen stays open and the shutter becomes
                                    // enabled again, so the user can retry; onDone is not called.
                                    infoText.value = T("Fotoğraf kaydedilemedi · tekrar deneyin")
                                }
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
            }

            Spacer(Modifier.height(14.dp))

            // Cancel — glass button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(RoundedCornerShape(M.rCard))
                    .background(Color.White.copy(alpha = 0.16f))
                    .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(M.rCard))
                    .clickable { onDone(false) },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = T("Vazgeç"), color = Color.White, style = archivo(15.0, 700))
            }
        }
    }
}

/**
 * Walks from this context inward through ContextWrapper layers and returns the first one that is a
 * ComponentActivity. It stops with null at the first context that is not a wrapper.
 */
private fun Context.captureActivity(): ComponentActivity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is ComponentActivity) return ctx
        // Each step unwraps one layer, so a context wrapped twice around the activity is resolved
        // on the third check.
        ctx = ctx.baseContext
    }
    return null
}
