/*
 * Shows a full-screen camera sheet that reads a PDF417 barcode and reports the parsed ID fields to
 * the caller. IDScannerSheet checks for the CAMERA permission, asks for it if needed, and only
 * then hosts PDF417Preview. PDF417Preview binds a CameraX preview and an image-analysis stream to
 * the activity that componentActivity finds, and hands each raw barcode string back through onRaw.
 * The sheet parses each string with AAMVA.parse: the first non-null result goes to onResult once,
 * and each failure sets an error message. The camera binding, the scanner and the analyzer thread
 * are released when the preview leaves composition.
 */
package com.zenriro.driver.hardware

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import java.util.concurrent.Executors

@Composable
fun IDScannerSheet(
    onResult: (name: String, idType: String, idNo: String) -> Unit,
    onCancel: () -> Unit,
) {
    val pal = LocalPalette.current
    val ctx = LocalContext.current
    // The permission is read synchronously as the starting state, so a camera that is already
    // allowed starts without a prompt.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    var error by remember { mutableStateOf<String?>(null) }
    var handled by remember { mutableStateOf(false) } // yalnız bir kez sonuçlan

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        granted = ok
        // On denial granted stays false, so only the header, the message and the cancel button are
        // drawn.
        if (!ok) error = T("Kamera izni verilmedi · kimliği elle girin.")
    }
    // Keyed on Unit, so the request fires once per entry into composition and a denial is not
    // asked again on recomposition.
    LaunchedEffect(Unit) {
        if (!granted) permLauncher.launch(android.Manifest.permission.CAMERA)
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The launcher callback sets granted to true, and that composes the preview and the
        // alignment frame.
        if (granted) {
            PDF417Preview(
                modifier = Modifier.fillMaxSize(),
                onRaw = { raw ->
                    if (!handled) {
                        // A null result counts as unreadable. first, second and third go to
                        // onResult as name, ID type and license number, in that order.
                        val parsed = AAMVA.parse(raw)
                        if (parsed != null) {
                            // This is set before onResult, so frames already posted to the UI
                            // thread are ignored even if the caller keeps the sheet open.
                            handled = true
                            onResult(parsed.first, parsed.second, parsed.third)
                        } else {
                            // Further unreadable frames just write the same message again; a later
                            // successful parse still completes through onResult.
                            error = T(
                                "Barkod okunamadı · arka yüzdeki PDF417 barkodunu çerçeveye alın ya da elle girin.",
                            )
                        }
                    }
                },
            )

            // Hizalama çerçevesi (yalnız kosmetik)
            Box(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .height(210.dp)
                    .border(2.dp, Color.White.copy(alpha = 0.65f), RoundedCornerShape(M.rCard)),
            )
        }

        // Üst başlık
        Column(
            Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(horizontal = 22.dp, vertical = 16.dp),
        ) {
            Text(
                T("KİMLİK · PDF417"),
                color = Color.White.copy(alpha = .7f),
                style = mono(11.0, 600, .1),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                T("Kimliği tara"),
                color = Color.White,
                style = archivo(22.0, 700, -0.02),
            )
        }

        // Alt: durum + eylemler
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A set error replaces the default hint and also switches the text color.
            Text(
                error
                    ?: T(
                        "Ehliyetin arka yüzündeki barkodu çerçeveye alın · görüntü saklanmaz.",
                    ),
                color = if (error != null) pal.wn else Color.White.copy(alpha = .8f),
                textAlign = TextAlign.Center,
                style = archivo(12.5, 500),
            )
            Spacer(Modifier.height(14.dp))
            // The whole 56dp box is the click target for onCancel; clipping before background
            // keeps the fill inside the rounded corners.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(RoundedCornerShape(M.rCard))
                    .background(Color.White.copy(alpha = .16f))
                    .border(1.dp, Color.White.copy(alpha = .35f), RoundedCornerShape(M.rCard))
                    .clickable(onClick = onCancel),
                contentAlignment = Alignment.Center,
            ) {
                Text(T("Vazgeç"), color = Color.White, style = archivo(15.0, 700))
            }
        }
    }
}

/** Kamera önizlemesi + PDF417 analizi birleşimi. */
@Composable
private fun PDF417Preview(
    modifier: Modifier = Modifier,
    onRaw: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // This is recomputed only when ctx changes. When it is null the camera is never bound, and the
    // preview stays blank.
    val owner = remember(ctx) { ctx.componentActivity() }
    // A single thread makes analyzer calls run one frame at a time and in order; onDispose shuts
    // it down.
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    // Yalnız PDF417.
    val scanner = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_PDF417)
                .build(),
        )
    }
    // En güncel callback'i her kompozisyonda izle; analizci stale kapanış tutmasın.
    val onRawState = rememberUpdatedState(onRaw)

    // Keyed on Unit, so the cleanup runs only when the preview leaves composition, not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            // Kamerayı çöz, tarayıcıyı kapat; hatalar yutulur.
            runCatching { ProcessCameraProvider.getInstance(ctx).get().unbindAll() }
            runCatching { scanner.close() }
            // This comes after unbinding and closing, so no new frames are queued to a thread that
            // is shutting down.
            analyzerExecutor.shutdown()
        }
    }

    // The factory builds the view once; the camera binding happens later, when the provider future
    // completes.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            PreviewView(context).apply {
                scaleType = PreviewView.ScaleType.FILL_CENTER
                val providerFuture = ProcessCameraProvider.getInstance(context)
                // The listener runs on the main executor because CameraX requires bindToLifecycle
                // to be called on the main thread.
                providerFuture.addListener({
                    // Bağlama başarısız olursa sessizce vazgeç.
                    runCatching {
                        val provider = providerFuture.get()
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(surfaceProvider)
                        }
                        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
                        // decoding always works on the newest image instead of a backlog.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        // The analyzer runs on analyzerExecutor. post moves each raw result onto
                        // the view's UI thread, so the state writes in onRaw happen there.
                        // onRawState.value is read at call time, so the newest lambda is used.
                        analysis.setAnalyzer(
                            analyzerExecutor,
                            PDF417Analyzer(scanner) { raw -> post { onRawState.value(raw) } },
                        )
                        if (owner != null) {
                            // Any earlier bindings on this provider are cleared first, so a
                            // recreated view does not bind the back camera twice.
                            provider.unbindAll()
                            provider.bindToLifecycle(
                                owner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                analysis,
                            )
                        }
                    }
                }, ContextCompat.getMainExecutor(context))
            }
        },
    )
}

/** Context zincirinden Activity bul (kamera lifecycle sahibi). */
private fun Context.componentActivity(): ComponentActivity? {
    var c: Context = this
    // The loop follows baseContext links until the context is no longer a wrapper. A theme wrapper
    // around the activity is unwrapped once, and then the activity matches. An Application unwraps
    // to its plain base context, and the result is null.
    while (c is ContextWrapper) {
        if (c is ComponentActivity) return c
        c = c.baseContext
    }
    return null
}
