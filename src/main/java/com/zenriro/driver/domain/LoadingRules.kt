package com.zenriro.driver.domain

/** Yükleme tutanağı tamamlama / gönderim kuralları. */
object LoadingRules {
    const val PHOTO_SLOTS = 3

    /** Fotoğraf yuvaları: (başlık, ipucu). */
    val SLOTS: List<Pair<String, String>> = listOf(
        "Zemin" to "yüklemeden önce dorse tabanı",
        "Yüklenmiş dorse" to "paletler dorsede",
        "Mühür · kapanış" to "kapı kapalı, mühür okunur",
    )

    fun photoOK(r: LoadingRecord): Boolean = r.photoCount >= PHOTO_SLOTS

    /** Ad ve mühür no gerekli; sicil isteğe bağlı. */
    fun loaderOK(r: LoadingRecord): Boolean = r.loaderName.isNotBlank() && r.sealNo.isNotBlank()

    fun missing(r: LoadingRecord): List<String> = buildList {
        if (!photoOK(r)) add("fotoğraf (${r.photoCount}/$PHOTO_SLOTS)")
        if (!loaderOK(r)) add("yükleyen")
        if (!r.sigTaken) add("imza")
    }

    /** Gönderim yalnızca eksik yoksa ve henüz gönderilmemişse. */
    fun canSubmit(r: LoadingRecord): Boolean = missing(r).isEmpty() && !r.sent
}
