package com.zenriro.driver.domain

import com.zenriro.driver.app.T
import java.util.Locale

/**
 * Şoför erişim kodu kuralları.
 *
 * Tam kod "OL-DRV-" ön eki + haneler olur (örn. "4402" -> "OL-DRV-4402").
 */
object AccessCodeRules {
    const val PREFIX: String = "OL-DRV-"

    /** Kullanıcının gireceği hane sayısı. */
    const val DIGIT_COUNT: Int = 4

    /** Geçerli bir hane dizisinden tam erişim kodunu üretir ("4402" -> "OL-DRV-4402"). */
    fun fromDigits(digits: String): String = PREFIX + digits

    /** Tam erişim kodundan yalnızca hane kısmını döndürür
     * ("OL-DRV-4402" -> "4402"). */
    fun digits(code: String): String = if (code.startsWith(PREFIX)) code.removePrefix(PREFIX) else code.split("-").lastOrNull().orEmpty()

    /** Girilen erişim kodunu büyük harfe çevirir, boşlukları atar ve düz numarayı önekler. */
    fun normalize(raw: String): String {
        val up = raw.uppercase(Locale.US).replace(" ", "")
        // Bare digits get the prefix unchecked: "73" becomes "OL-DRV-73", which isValid then
        // rejects for having fewer than three digits.
        if (up.isNotEmpty() && up.all { it.isDigit() }) return fromDigits(up) // "4402" -> "OL-DRV-4402", "73" -> "OL-DRV-73"
        // Ayırıcısız kodu ("OLNYC4402" gibi) kurallı biçime getir ("OL-NYC-4402").
        // 8+ karakterli, ayırıcısız girişte uygulanır.
        if ("-" !in up && up.length >= 8) {
            val letters = up.takeWhile { it.isLetter() }
            val digits = up.dropWhile { it.isLetter() }
            // The leading letters are split after the first two: "OLNYC4402" becomes
            // "OL-NYC-4402".
            if (letters.length >= 4 && digits.all { it.isDigit() }) return "${letters.take(2)}-${letters.drop(2)}-$digits"
        }
        return up
    }

    private val VALID = Regex("^[A-Z]{2}-[A-Z]{2,4}-\\d{3,5}$") // e.g. OL-NYC-4402

    fun isValid(code: String): Boolean = VALID.matches(code)

    /**
     * Erişim kodu doğruluk kuralı. Boş veya bozuk biçim gerekçeyle reddedilir; aksi halde
     * null döner.
     */
    fun blockReason(raw: String): String? {
        // Validity is judged on the normalized form, so spaces and lowercase input are tolerated.
        val normalized = normalize(raw)
        if (normalized.isEmpty()) return T("Erişim kodu boş olamaz.")
        if (!isValid(normalized)) return T("Kod biçimi OL-DRV-4402 gibi olmalı (bölge · rol · araç).")
        return null
    }
}
