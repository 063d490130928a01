/*
 * Runs a full-screen camera sheet that reads a loader's name and badge number from an ID or badge
 * card, then hands them to a result callback, often with a saved photo. LoaderPreview binds
 * preview, frame analysis and still capture to the back camera, and posts each barcode or text
 * frame back to the main thread. There LoaderScannerSheet stores the fields in Compose state. A
 * phase value gates the flow: frames are processed only while seeking or aligned, a shot moves it
 * to Capturing, and re-reading a saved photo moves it to Reading. A parsed barcode or a valid MRZ
 * delivers the photo with the fields already read, while an aligned card or the manual button
 * reads the fields again from the photo before delivering.
 */
package com.zenriro.driver.hardware

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import java.io.File
import java.util.concurrent.Executors

/**
 * Yükleyenin kimliğini ya da yaka kartını kamerayla okutur ve sonucu [onResult] ile döner.
 * PDF417 barkodu, MRZ satırları ve kart metni okunur; kart çerçeveye oturunca foto
 * kendiliğinden çekilir, fotodan ad ve sicil yeniden okunur.
 */
@Composable
fun LoaderScannerSheet(
    onResult: (LoaderFields) -> Unit,
    onCancel: () -> Unit,
    title: String = T("YÜKLEYEN · KİMLİK / YAKA KARTI"),
) {
    // Fields gathered so far from live frames; null means nothing has been found yet, and they
    // become empty strings only when handed over.
    var name by remember { mutableStateOf<String?>(null) }
    var badge by remember { mutableStateOf<String?>(null) }
    // Where the current fields came from: empty, "pdf417", "mrz" or "ocr"; onBarcodeRead also
    // checks it so that a barcode is acted on only once.
    var source by remember { mutableStateOf("") }
    // Set by LoaderPreview once binding finishes; it stays null until then, and also when the
    // still-capture use case could not be bound or no activity was found.
    var captureRef by remember { mutableStateOf<ImageCapture?>(null) }
    // Seeking moves to Aligned, Capturing and Reading; only a capture error sets it back to
    // Seeking, so after a delivery later frames and shots stay ignored.
    var phase by remember { mutableStateOf(ScanPhase.Seeking) }
    // Number of consecutive text frames in which the card was judged aligned; any frame that fails
    // the check resets it to 0.
    var alignStreak by remember { mutableStateOf(0) }
    // Capture and OCR callbacks fire later, so they read onResult through this state to call the
    // newest lambda.
    val latest = rememberUpdatedState(onResult)
    val ctx = LocalContext.current
    // Kart hizalandığında çerçeve ve durum yazısının rengi
    val green = Color(0xFF34C759)

    /** Kaydedilen fotodan metni okur; MRZ, ad ve sicil bulunamazsa eldeki alanlarla döner. */
    fun readFile(f: File, n: String?, b: String?) {
        // Marks reading, so the UI shows the reading message and new shots and frames are ignored
        // until the result is delivered.
        phase = ScanPhase.Reading
        // A fresh recognizer is created for each photo and closed after its single use.
        val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Used only when the file can't be opened as an image: a non-null n gives source "ocr",
        // else "photo"; e.g. n = null and b = "123" gives ("", "123", "photo", f).
        val fallback = { latest.value(LoaderFields(n ?: "", b ?: "", if (n != null) "ocr" else "photo", f)) }
        runCatching { InputImage.fromFilePath(ctx, Uri.fromFile(f)) }
            .onSuccess { img ->
                client.process(img).addOnCompleteListener { task ->
                    val lines = (if (task.isSuccessful) task.result else null)
                        ?.textBlocks
                        ?.flatMap { block -> block.lines.map { it.text } }
                        ?.filter { it.isNotBlank() }
                        ?: emptyList()
                    // A failed recognition task yields an empty list, so the MRZ parse and picks
                    // find nothing and the fields fall back to n and b.
                    val mrz = LoaderTextRules.parseMrzFull(lines)
                    // Priority for each field: MRZ, then a pick from the photo text, then what
                    // live frames found, then empty.
                    val readName = mrz?.name ?: LoaderTextRules.pickName(lines) ?: n ?: ""
                    val readBadge = mrz?.doc?.takeIf { it.isNotBlank() } ?: LoaderTextRules.pickBadge(lines) ?: b ?: ""
                    // Example: no MRZ, no name picked and n = "AB" gives readName "AB" and source
                    // "ocr"; if n is also null the source is "photo".
                    val src = if (mrz != null) "mrz" else if (readName.isNotBlank()) "ocr" else "photo"
                    runCatching { client.close() }
                    // Phase stays Reading after delivery, so later frames and manual taps do
                    // nothing.
                    latest.value(LoaderFields(readName, readBadge, src, f))
                }
            }
            .onFailure {
                runCatching { client.close() }
                fallback()
            }
    }

    // Saves a still photo to the app's private photos folder and delivers the result. exact is
    // true from a parsed barcode or a valid MRZ, where the live fields are used as they are. It is
    // false from alignment or the manual button, where readFile reads the photo again.
    fun shoot(exact: Boolean) {
        // A null capture means no capture use case was bound, either because only preview and
        // analysis could be bound or because no activity was found. The current fields are then
        // handed over once, with no file; Capturing then keeps later frames from repeating it.
        val cap = captureRef ?: run {
            if (phase != ScanPhase.Capturing) latest.value(LoaderFields(name ?: "", badge ?: "", source.ifBlank { "photo" }))
            phase = ScanPhase.Capturing
            return
        }
        // Çekim ya da okuma sürerken yeni çekim başlatılmaz.
        if (phase == ScanPhase.Capturing || phase == ScanPhase.Reading) return
        // Set before the asynchronous capture, so frames arriving meanwhile are dropped by
        // onTextFrame.
        phase = ScanPhase.Capturing
        // mkdirs creates the folder on first use and does nothing if it already exists.
        val dir = File(ctx.filesDir, "photos").apply { mkdirs() }
        // A millisecond timestamp gives each photo its own name, so earlier shots are not
        // overwritten.
        val f = File(dir, "lidcam-${System.currentTimeMillis()}.jpg")
        // Callbacks run on the main executor, so the state writes inside them happen on the main
        // thread.
        cap.takePicture(
            ImageCapture.OutputFileOptions.Builder(f).build(),
            ContextCompat.getMainExecutor(ctx),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(r: ImageCapture.OutputFileResults) {
                    // Kesin okumada foto doğrudan teslim edilir; değilse fotodan metin okunur.
                    if (exact) latest.value(LoaderFields(name ?: "", badge ?: "", source, f)) else readFile(f, name, badge)
                }
                override fun onError(e: ImageCaptureException) {
                    // A failed capture returns to Seeking and still delivers the live fields
                    // without a file, reporting a blank source as "photo".
                    phase = ScanPhase.Seeking
                    latest.value(LoaderFields(name ?: "", badge ?: "", source.ifBlank { "photo" }))
                }
            },
        )
    }

    // Receives each decoded barcode string from the analyzer; only strings that parseFields turns
    // into fields are used.
    fun onBarcodeRead(raw: String) {
        val id = AAMVA.parseFields(raw) ?: return // kimlik olmayan kodlar yok sayılır
        if (source == "pdf417") return           // barkod bir kez işlenir
        // Source is set before shooting, so the same barcode seen again in later frames stops at
        // the check above.
        name = id.name; badge = id.idNo; source = "pdf417"
        shoot(true)
    }

    // Receives each text frame; boxes and the image size are passed unchanged to
    // LoaderFrameRules.aligned.
    fun onTextFrame(lines: List<String>, boxes: List<LoaderFrameRules.Box>, imgW: Int, imgH: Int) {
        if (phase != ScanPhase.Seeking && phase != ScanPhase.Aligned) return // çekim/okuma sırasında yoksay
        val mrz = LoaderTextRules.parseMrzFull(lines)
        if (mrz != null) {
            name = mrz.name
            // A blank document number keeps any badge found earlier instead of clearing it.
            if (mrz.doc.isNotBlank()) badge = mrz.doc
            source = "mrz"
            // Doğrulanan MRZ foto çekimini hemen tetikler
            if (mrz.valid) shoot(true)
        } else {
            // Without MRZ, each pick overwrites only when it finds something, so a value from an
            // earlier frame survives frames where it is missing.
            LoaderTextRules.pickName(lines)?.let { name = it }
            LoaderTextRules.pickBadge(lines)?.let { badge = it }
            // Source becomes "ocr" whenever either field is known, even if that value came from an
            // earlier frame.
            if (name != null || badge != null) source = "ocr"
        }
        // A valid MRZ above may already have started a capture in this frame; checking again keeps
        // the alignment count from starting a second one.
        if (phase != ScanPhase.Capturing) {
            // Kart üst üste 2 karede hizalı görülünce otomatik çekilir
            alignStreak = if (LoaderFrameRules.aligned(boxes, imgW, imgH)) alignStreak + 1 else 0
            // Example: aligned, aligned, misaligned frames give streaks 1, 2, 0; reaching
            // STABLE_RUNS sets Aligned and takes a photo that is read again.
            if (alignStreak >= LoaderFrameRules.STABLE_RUNS) {
                phase = ScanPhase.Aligned
                shoot(false)
            } else if (phase == ScanPhase.Aligned) {
                // Losing alignment before the threshold returns the frame and message to the
                // seeking look.
                phase = ScanPhase.Seeking
            }
        }
    }

    // Any phase past Seeking turns the guide frame and status text green and thickens the border.
    val active = phase != ScanPhase.Seeking
    // While busy, the manual button is dimmed and its click is disabled.
    val busy = phase == ScanPhase.Capturing || phase == ScanPhase.Reading

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Analyzer results reach the local handlers through these references; captureRef stores
        // the bound capture use case, or null, in state.
        LoaderPreview(
            modifier = Modifier.fillMaxSize(),
            onBarcode = ::onBarcodeRead,
            onText = ::onTextFrame,
            captureRef = { captureRef = it },
        )
        // Üst: başlık ve yönerge
        Column(Modifier.align(Alignment.TopStart).statusBarsPadding().padding(22.dp)) {
            Text(title, color = Color.White.copy(alpha = .7f), style = mono(10.5, 600, .1))
            Spacer(Modifier.height(6.dp))
            Text(
                T("Kartı okutun"),
                color = Color.White, style = archivo(20.0, 800),
            )
            Spacer(Modifier.height(4.dp))
            Text(
                T("Kimliği ya da yaka kartını çerçeveye alın"),
                color = Color.White.copy(alpha = .8f),
                style = archivo(12.0, 500),
            )
        }
        // Kart rehberi: ekran genişliğinin %86'sı
        val frameCol = if (active) green else Color.White.copy(alpha = .7f)
        Box(
            Modifier.align(Alignment.Center).offset(y = (-110).dp)
                .fillMaxWidth(.86f).height(210.dp)
                .border(if (active) 3.dp else 2.dp, frameCol, RoundedCornerShape(18.dp)),
        )
        Text(
            when (phase) {
                // Aligned and Capturing show the same message.
                ScanPhase.Aligned -> T("Kart algılandı · çekiliyor")
                ScanPhase.Reading -> T("Kimlik okunuyor…")
                ScanPhase.Seeking -> T("Kartı çerçeveye alın")
                ScanPhase.Capturing -> T("Kart algılandı · çekiliyor")
            },
            color = if (active) green else Color.White.copy(alpha = .85f),
            style = archivo(13.0, 700),
            modifier = Modifier.align(Alignment.Center).offset(y = 14.dp),
        )
        // Alt: açıklama, elle çekim ve vazgeç
        Column(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                T("Kart çerçeveye oturunca fotoğraf kendiliğinden çekilir, ad soyad ve sicil kimlikten okunup forma yazılır. Ehliyet barkodu ve MRZ satırları anında okunur."),
                color = Color.White.copy(alpha = .8f),
                textAlign = TextAlign.Center,
                style = archivo(12.0, 500),
            )
            Spacer(Modifier.height(12.dp))
            // A manual shot always reads the photo again; with no bound capture it delivers the
            // live fields at once.
            Box(
                Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(M.rCard))
                    .background(Color.White.copy(alpha = if (busy) .08f else .16f))
                    .border(1.dp, Color.White.copy(alpha = .35f), RoundedCornerShape(M.rCard))
                    .clickable(enabled = !busy) { shoot(false) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    T("Elle çek"),
                    color = Color.White.copy(alpha = if (busy) .5f else 1f),
                    style = archivo(15.0, 700),
                )
            }
            Spacer(Modifier.height(10.dp))
            // Cancel stays enabled in every phase and only calls onCancel, without delivering any
            // fields.
            Box(
                Modifier.fillMaxWidth().height(56.dp)
                    .clip(RoundedCornerShape(M.rCard))
                    .background(Color.White.copy(alpha = .16f))
                    .border(1.dp, Color.White.copy(alpha = .35f), RoundedCornerShape(M.rCard))
                    .clickable { onCancel() },
                contentAlignment = Alignment.Center,
            ) { Text(T("Vazgeç"), color = Color.White, style = archivo(15.0, 700)) }
        }
    }
}

/**
 * Shows the back-camera preview and feeds each analyzed frame to LoaderAnalyzer, whose barcode and
 * text results are posted to the main thread before reaching onBarcode and onText.
 */
@Composable
private fun LoaderPreview(
    modifier: Modifier,
    onBarcode: (String) -> Unit,
    onText: (List<String>, List<LoaderFrameRules.Box>, Int, Int) -> Unit,
    captureRef: (ImageCapture?) -> Unit,
) {
    val ctx = LocalContext.current
    // Null when no ComponentActivity wraps the context; nothing is then bound and captureRef is
    // never called.
    val lifecycleOwner = remember(ctx) { ctx.loaderActivity() }
    // A single thread runs the analyzer, so frames are analyzed one after another.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Scans PDF417, QR and Code 128 codes; onBarcodeRead decides later which strings are usable.
    val barcodes = remember {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_PDF417, Barcode.FORMAT_QR_CODE, Barcode.FORMAT_CODE_128)
                .build()
        )
    }
    val text = remember { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    // The analyzer is built once in the factory, so it reads the callbacks through these states to
    // reach the newest ones.
    val onBarcodeState = rememberUpdatedState(onBarcode)
    val onTextState = rememberUpdatedState(onText)

    // Cleanup runs only when this preview leaves the composition: it removes bindings on the
    // shared camera provider, closes both clients and stops the analysis thread.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { ProcessCameraProvider.getInstance(ctx).get().unbindAll() }
            runCatching { barcodes.close() }
            runCatching { text.close() }
            executor.shutdown()
        }
    }

    AndroidView(
        factory = { c ->
            PreviewView(c).apply {
                // FILL_CENTER fills the view and crops whatever part of the camera image overflows
                // it.
                scaleType = PreviewView.ScaleType.FILL_CENTER
                val providerFuture = ProcessCameraProvider.getInstance(c)
                // The listener runs on the main thread once the provider is ready; runCatching
                // swallows any error thrown during setup.
                providerFuture.addListener({
                    runCatching {
                        val provider = providerFuture.get()
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(surfaceProvider)
                        }
                        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy and
                        // keeps only the newest.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        // Analyzer results arrive on the executor thread and are posted to the
                        // view's main thread, where Compose state may be written.
                        analysis.setAnalyzer(
                            executor,
                            LoaderAnalyzer(
                                barcodes,
                                text,
                                { r -> post { onBarcodeState.value(r) } },
                                { l, bx, imgW, imgH ->
                                    post { onTextState.value(l, bx, imgW, imgH) }
                                },
                            ),
                        )
                        // MINIMIZE_LATENCY favours a quick shot over image quality.
                        val capture = ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .build()
                        if (lifecycleOwner != null) {
                            // Clears earlier bindings on the process-wide provider before binding
                            // again.
                            provider.unbindAll()
                            // Üç use case birlikte bağlanamazsa çekimsiz önizleme + analizle devam edilir.
                            runCatching {
                                provider.bindToLifecycle(
                                    lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA,
                                    preview, analysis, capture,
                                )
                                captureRef(capture)
                            }.onFailure {
                                // Clears any binding left by the failed attempt before retrying
                                // with preview and analysis only.
                                provider.unbindAll()
                                provider.bindToLifecycle(
                                    lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis,
                                )
                                // Null makes shoot hand over the live fields without taking a
                                // photo.
                                captureRef(null)
                            }
                        }
                    }
                }, ContextCompat.getMainExecutor(c))
            }
        },
        modifier = modifier,
    )
}

/**
 * Walks the chain of wrapped contexts through baseContext and returns the first ComponentActivity,
 * or null once a context is not a ContextWrapper.
 */
private fun Context.loaderActivity(): ComponentActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is ComponentActivity) return current
        current = current.baseContext
    }
    return null
}
