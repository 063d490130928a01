package com.zenriro.driver.hardware

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Frame analyzer that scans every frame for barcodes and, at most every
 * 400 ms, runs text recognition. The first barcode value found goes to
 * [onBarcode]; non-blank text lines with their bounding boxes and the
 * rotation-adjusted frame size go to [onText]. Frames arriving while a
 * previous one is still being processed are dropped.
 */
internal class LoaderAnalyzer(
    private val barcodes: BarcodeScanner,
    private val text: TextRecognizer,
    private val onBarcode: (String) -> Unit,
    private val onText: (lines: List<String>, boxes: List<LoaderFrameRules.Box>, w: Int, h: Int) -> Unit,
) : ImageAnalysis.Analyzer {

    private val busy = AtomicBoolean(false)
    private var lastOcr = 0L

    override fun analyze(image: ImageProxy) {
        val media = image.image
        if (media == null) {
            image.close()
            return
        }
        if (!busy.compareAndSet(false, true)) {
            image.close()
            return
        }

        val rotation = image.imageInfo.rotationDegrees
        val input = InputImage.fromMediaImage(media, rotation)
        // For 90 or 270 degree rotation, width and height are swapped so w and h match the upright
        // image the text boxes refer to. For example, a 640x480 frame at 90 degrees gives w=480,
        // h=640.
        val w = if (rotation == 90 || rotation == 270) image.height else image.width
        val h = if (rotation == 90 || rotation == 270) image.width else image.height

        val now = System.currentTimeMillis()
        // The time is stamped when OCR is chosen, not when it finishes.
        val doOcr = now - lastOcr > 400
        if (doOcr) lastOcr = now

        barcodes.process(input)
            .addOnSuccessListener { codes -> codes.firstNotNullOfOrNull { it.rawValue }?.let(onBarcode) }
            .continueWithTask {
                // This continuation runs even when barcode scanning fails. Frames that skip OCR
                // complete with null, so no text is passed on.
                if (doOcr) text.process(input) else Tasks.forResult<Text?>(null)
            }
            .addOnSuccessListener { visionText ->
                val lines = visionText?.textBlocks
                    ?.flatMap { it.lines }
                    ?.filter { it.text.isNotBlank() }
                    .orEmpty()
                if (lines.isNotEmpty()) {
                    // Lines without a bounding box are dropped, so boxes may be shorter than lines
                    // and their indices may not match.
                    val boxes = lines.mapNotNull { l ->
                        l.boundingBox?.let { LoaderFrameRules.Box(it.left, it.top, it.right, it.bottom) }
                    }
                    onText(lines.map { it.text }, boxes, w, h)
                }
            }
            .addOnCompleteListener {
                // A complete listener fires on success or failure, so busy is always released. The
                // frame stays open until the last task ends.
                busy.set(false)
                image.close()
            }
    }
}
