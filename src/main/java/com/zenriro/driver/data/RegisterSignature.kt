package com.zenriro.driver.data

import android.graphics.Bitmap
import android.util.Base64
import com.zenriro.driver.domain.SigPoint
import com.zenriro.driver.features.signatureBitmap
import java.io.ByteArrayOutputStream

/** Renders the register signature as PNG for the application body. */
object RegisterSignature {
    /** Base64 of the PNG (no line breaks), drawn the same way as the other signatures. */
    fun pngBase64(strokes: List<List<SigPoint>>): String {
        val out = ByteArrayOutputStream()
        signatureBitmap(strokes).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
