package com.zenriro.driver.domain

/**
 * Sürücünün yüklediği kayıt belgeleri.
 */
enum class RegDocKind(val wire: String, val title: String) {
    /**
     * The wire code is what of() matches; the title is shown as-is.
     */
    CDL_FRONT("cdl_front", "CDL ön yüz"),
    CDL_BACK("cdl_back", "CDL arka yüz"),
    MEDICAL("medical", "Sağlık belgesi"),
    INSURANCE("insurance", "Sigorta belgesi"),
    REGISTRATION("registration", "Araç ruhsatı"),
    INSPECTION("inspection", "Yıllık DOT muayenesi"),
    TWIC("twic", "TWIC kartı"),
    SELFIE("selfie", "Vesikalık / selfie"),
    W9("w9", "W-9 (isteğe bağlı)");

    /** Owner-only belgeler: insurance, registration, inspection, w9. */
    val ownerOnly: Boolean
        get() = this == INSURANCE || this == REGISTRATION || this == INSPECTION || this == W9

    /** İsteğe bağlı belge (yalnız W-9). */
    val optional: Boolean
        get() = this == W9

    companion object {
        /**
         * Exact, case-sensitive match; unknown codes give null, and titleOf then falls back to the
         * raw code.
         */
        fun of(wire: String): RegDocKind? = entries.firstOrNull { it.wire == wire }

        /** docKind → insan dostu başlık; bilinmeyense ham kod. */
        fun titleOf(wire: String): String = of(wire)?.title ?: wire
    }
}
