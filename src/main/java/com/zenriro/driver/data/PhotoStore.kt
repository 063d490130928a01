package com.zenriro.driver.data

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Fotoğrafların yerel deposu: uygulama dosyalarında "photos" klasörüne yazar, okur ve siler.
 */
object PhotoStore {
    private fun dir(ctx: Context): File =
        File(ctx.filesDir, "photos").apply { mkdirs() }

    fun file(ctx: Context, name: String): File = File(dir(ctx), name)

    /**
     * An empty name would resolve to the folder itself, so it is rejected before the exists check.
     */
    fun exists(ctx: Context, name: String): Boolean =
        name.isNotEmpty() && file(ctx, name).exists()

    /** 1,5 MB'a düşürülene dek (en az 40) kaliteyi geri çekerek JPEG kaydeder. Ad döner. */
    fun saveJPEG(ctx: Context, bitmap: Bitmap, tag: String): String {
        val name = "$tag-${System.currentTimeMillis()}.jpg"
        val out = file(ctx, name)
        var quality = 88
        while (true) {
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            // Quality goes 88, 76, 64, 52, 40. The loop stops at the first file of at most
            // 1,500,000 bytes, or after 40, whatever its size.
            if (out.length() <= 1_500_000 || quality <= 45) break
            quality -= 12
        }
        return name
    }

    /** PNG olarak kaydeder. Ad döner. */
    fun savePNG(ctx: Context, bitmap: Bitmap, tag: String): String {
        val name = "$tag-${System.currentTimeMillis()}.png"
        FileOutputStream(file(ctx, name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return name
    }

    fun delete(ctx: Context, name: String) {
        if (name.isEmpty()) return
        runCatching { file(ctx, name).delete() }
    }

    /** Tüm yerel fotoğrafları siler. */
    fun clearAll(ctx: Context) {
        // listFiles can return null. Any failure here is ignored.
        runCatching { dir(ctx).listFiles()?.forEach { it.delete() } }
    }
}
