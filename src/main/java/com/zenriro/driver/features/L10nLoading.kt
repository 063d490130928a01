/*
 * Holds the English wording for the loading-record screen as a single lookup table in which each
 * key is the full Turkish text exactly as written and each value is its English counterpart. The
 * screen covers floor, loaded-trailer and seal photos, the loader's name, badge and signature,
 * card scanning, and the sent confirmation. A lookup matches only when the Turkish text agrees in
 * every letter, case, diacritic and punctuation mark, so any change to a Turkish UI string must be
 * copied here unchanged or the lookup finds no entry.
 */
package com.zenriro.driver.features

/** Yükleme tutanağı ekranı metinleri. */
object L10nLoading {
    /**
     * Keys are compared exactly, so each casing of the same phrase, such as title, upper-case
     * header and lower-case inline use, needs its own entry. A repeated key would keep only the
     * last value, because mapOf lets later pairs overwrite earlier ones. The "%d kalem eksik"
     * entry keeps its %d in the English value, so formatting it with 3 yields "3 items missing".
     * Both sides must therefore keep the same placeholders in the same order.
     */
    val en: Map<String, String> = mapOf(
        "Yükleme tutanağı" to "Loading record",
        "YÜKLEME TUTANAĞI" to "LOADING RECORD",
        "yükleme tutanağı" to "loading record",
        "Yükleme tutanağı gönderildi" to "Loading record sent",
        "FOTOĞRAFLAR" to "PHOTOS",
        "YÜKLEYEN VE MÜHÜR" to "LOADER AND SEAL",
        "YÜKLEYENİN İMZASI" to "LOADER'S SIGNATURE",
        "Zemin" to "Floor",
        "Yüklenmiş dorse" to "Loaded trailer",
        "yüklemeden önce dorse tabanı" to "trailer floor before loading",
        "paletler dorsede" to "pallets in the trailer",
        "Mühür · kapanış" to "Seal · closure",
        "kapı kapalı, mühür okunur" to "doors closed, seal legible",
        "çekildi · sil" to "taken · remove",
        "Yükleyenin adı soyadı" to "Loader's full name",
        "Sicil / rozet no (isteğe bağlı)" to "Employee / badge no (optional)",
        "Mühür no" to "Seal no",
        "tamam" to "done",
        "bekliyor" to "waiting",
        "yükleyen" to "loader",
        "GÖNDERİLDİ" to "SENT",
        "Tutanak merkeze iletildi · yükleme kapatıldı." to "Record sent to dispatch · loading closed.",
        "Teslime devam · navigasyon" to "Continue to delivery · navigation",
        "Tüm kalemler tamam · gönderilebilir" to "All items complete · ready to send",
        "Tutanağı gönder" to "Send the record",
        "%d kalem eksik" to "%d items missing",
        "Eksik" to "Missing",
        "Cihazı yükleyen depo görevlisine uzatın. Fotoğraflar, mühür numarası, ad ve imza zaman ve konum damgasıyla merkeze gider." to
            "Hand the device to the warehouse loader. Photos, seal number, name and signature go to dispatch with a time and location stamp.",
        "Yükleme tutanağını doldurun" to "Fill in the loading record",
        "Kimlik / yaka kartından tara" to "Scan ID / badge",
        "Kimlik fotoğrafı eklendi · yeniden tara" to "ID photo attached · scan again",
        "Kullan · fotoğrafla ekle" to "Use · attach with photo",
        "Okunamadı · fotoğrafını ekle" to "Not readable · attach the photo",
        "Ehliyet barkodu kendiliğinden okunur; kimlik kartı ve pasaportta MRZ satırları, yaka kartında düz metin denenir. Kullan deyince kimliğin fotoğrafı da tutanağa eklenir." to
            "A license barcode is read automatically; MRZ lines are tried on ID cards and passports, plain text on badges. Tapping Use also attaches the ID photo to the record.",
        "YÜKLEYEN · KİMLİK / YAKA KARTI" to "LOADER · ID / BADGE",
        "Kartı okutun" to "Scan the card",
        "Pasaport / kimlik arkasındaki MRZ satırlarını çerçeveye alın" to
            "Frame the MRZ lines on the passport or the back of the ID",
        "OKUNAN" to "READ",
        "Kimliği ya da yaka kartını çerçeveye alın" to
            "Frame the ID or the badge",
        "Kartı çerçeveye alın" to "Frame the card",
        "Kart algılandı · çekiliyor" to "Card detected · capturing",
        "Kimlik okunuyor…" to "Reading the ID…",
        "Elle çek" to "Capture manually",
        "Kart çerçeveye oturunca fotoğraf kendiliğinden çekilir, ad soyad ve sicil kimlikten okunup forma yazılır. Ehliyet barkodu ve MRZ satırları anında okunur." to
            "Once the card sits in the frame the photo is taken automatically and the name and badge number are read from it into the form. License barcodes and MRZ lines are read instantly",
        "Ad soyad" to "Full name",
        "Sicil / no" to "Badge / no",
        "Kullan" to "Use",
        "Yükleme tutanağı · zemin, yükleme, mühür" to "Loading record · floor, loading, seal",
    )
}
