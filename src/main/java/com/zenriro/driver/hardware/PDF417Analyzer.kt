/*
 * Feeds each CameraX frame to an ML Kit barcode scanner and passes the raw value of the first
 * barcode that has one to onRaw. The frame is closed only after processing finishes.
 */
package com.zenriro.driver.hardware

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage

/**
 * Runs ML Kit barcode scanning on each camera frame and hands us the first raw value.
 */
internal class PDF417Analyzer(
    private val scanner: BarcodeScanner,
    private val onRaw: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    @androidx.camera.core.ExperimentalGetImage
    override fun analyze(image: ImageProxy) {
        // A frame without a media image is closed at once so the analyzer can receive the next
        // frame.
        val mediaImage = image.image ?: run { image.close(); return }
        val input = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
        // The image is closed in the complete listener so that it stays open while processing runs
        // and is released whether scanning succeeds or fails.
        scanner.process(input)
            .addOnSuccessListener { barcodes ->
                barcodes.firstNotNullOfOrNull { it.rawValue }?.let(onRaw)
            }
            .addOnCompleteListener { image.close() }
    }
}
