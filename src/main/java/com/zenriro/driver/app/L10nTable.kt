/*
 * Builds the English dictionary that T() consults when the active language is EN, keyed by the
 * exact Turkish strings passed at call sites. A private base map of shared UI text is merged with
 * the per-feature tables into one read-only map. The merge is deferred until the first read of the
 * dictionary. A Turkish string with no entry here is shown unchanged, so a missing translation
 * shows Turkish on screen instead of failing. Entries containing %s or %d are format templates for
 * the two-argument T(), so the English value must keep the same placeholders in the same order.
 */
package com.zenriro.driver.app

import com.zenriro.driver.features.L10nLoading
import com.zenriro.driver.features.L10nNav
import com.zenriro.driver.features.L10nPOD
import com.zenriro.driver.features.L10nRegister
import com.zenriro.driver.features.L10nSettings

/**
 * English dictionary keyed by the Turkish source strings. Missing key →
 * T() falls back to the Turkish source.
 */
object L10nTable {

    /**
     * Lazy is needed, not just convenient: object properties initialize in textual order, and base
     * is declared below, so an eager initializer would read base before it was assigned and fail
     * while the object is being set up. Deferring the merge also means the combined map is built
     * once, on the first English lookup, and reused afterwards. With Kotlin's default synchronized
     * lazy, concurrent first reads still build it once.
     */
    val en: Map<String, String> by lazy {
        // Map plus is right-biased: when two operands share a key, the right-hand value wins.
        // Precedence therefore rises left to right, from base up to L10nLoading. For example, if
        // base and L10nNav both held "Kapat", the L10nNav value would be shown. Such cross-table
        // collisions are silent, just like duplicate keys inside one mapOf.
        // L10nCheck.duplicateKeys reports them only if it is given the concatenated key lists.
        base + L10nPOD.en + L10nRegister.en + L10nNav.en + L10nSettings.en + L10nLoading.en
    }

    /**
     * Keys must match the call-site literal exactly, including case, dots, the middle dot and the
     * ellipsis character. That is why "YÜKLEME" and "Yükleme" are separate entries. Format
     * templates are translated first and formatted afterwards with the active locale. For example,
     * T("6 haneli PIN · %d hatalı denemede %d dk kilit", 5, 15) in English looks up the template,
     * yields "6-digit PIN · %d wrong tries locks for %d min", and then formats it to "6-digit PIN
     * · 5 wrong tries locks for 15 min". A repeated key within this mapOf keeps only its last
     * value.
     */
    private val base = mapOf(
        // ── global controls ────────────────────────────────────────────
        "Kapat" to "Close",
        "Vazgeç" to "Cancel",
        "Tamam" to "OK",
        "Kaydet" to "Save",
        "Devam" to "Continue",
        "Geri" to "Back",
        "Yenile" to "Refresh",
        "Sil" to "Delete",
        "Evet" to "Yes",
        "Hayır" to "No",
        "az önce" to "just now",
        "dk önce" to "min ago",
        "sa önce" to "h ago",
        "gün önce" to "d ago",
        "sa" to "h",
        "dk" to "min",
        // ── language setting ───────────────────────────────────────────
        "Dil" to "Language",
        "Türkçe" to "Turkish",
        "İngilizce" to "English",

        // ── login · triple-code screen ─────────────────────────────────
        "Araç numaranızı girin" to "Enter your truck number",
        "Erişim kodları merkez tarafından verilir · ön ek sabittir, yalnız 4 haneyi girin" to
            "Access codes are issued by dispatch · the prefix is fixed, enter only the 4 digits",
        "ERİŞİM KODU" to "ACCESS CODE",
        "PIN" to "PIN",
        "PIN girin" to "Enter your PIN",
        "6 haneli PIN · %d hatalı denemede %d dk kilit" to
            "6-digit PIN · %d wrong tries locks for %d min",
        "Kod bu cihazın kasasında saklanır; sonraki girişte yalnız PIN istenir" to
            "The code is kept in this device's keystore; next time only your PIN is required",
        "Yeni sürücü kaydı" to "New driver registration",
        "Başvuru durumu" to "Application status",
        "Parmak izi ile aç" to "Unlock with fingerprint",
        "Kodu değiştir" to "Change code",
        "Kod veya PIN hatalı" to "Invalid code or PIN",
        "Çok fazla hatalı deneme" to "Too many failed attempts",
        "Sunucuya ulaşılamadı · çevrimdışı giriş" to "Server unreachable · offline sign-in",
        "Erişim kodu boş olamaz." to "The access code cannot be empty.",
        "Kod biçimi OL-DRV-4402 gibi olmalı (bölge · rol · araç)." to
            "The code must look like OL-DRV-4402 (region · role · truck).",
        "Mevcut PIN 6 hane olmalı." to "The current PIN must be 6 digits.",
        "Yeni PIN 6 hane olmalı." to "The new PIN must be 6 digits.",
        "Yeni PIN mevcut PIN ile aynı olamaz." to "The new PIN cannot match the current one.",
        "Tek rakamdan oluşan PIN kabul edilmez." to "A PIN of one repeated digit is not accepted.",
        "Yeni PIN tekrarı eşleşmiyor." to "The new PIN confirmation does not match.",
        "PIN değiştir" to "Change PIN",
        "Mevcut PIN" to "Current PIN",
        "Yeni PIN" to "New PIN",
        "Yeni PIN (tekrar)" to "New PIN (again)",
        "PIN değiştirildi" to "PIN changed",
        "Kendi PIN'inizi belirleyin" to "Set your own PIN",
        "Merkezin verdiği geçici PIN ile girdiniz; kendi PIN'inizi belirleyin." to
            "You signed in with the temporary PIN from dispatch; set your own PIN now.",

        // ── navigation rail + top bar ──────────────────────────────────
        "Şimdi" to "Now",
        "İşler" to "Loads",
        "Cihaz" to "Device",
        "SÜRÜCÜ" to "DRIVER",
        "Bildirimler" to "Notifications",
        "Ayarlar" to "Settings",
        "Gelişmiş ayarlar" to "Advanced settings",
        "Çıkış" to "Sign out",
        "VARDI" to "ARRIVED",

        // ── driver state labels ────────────────────────────────────────
        "YOLDA" to "EN ROUTE",
        "BEKLİYOR" to "WAITING",
        "Teslim noktasına ulaşıldı" to "Arrived at the delivery point",
        "Yolda · navigasyon aktif" to "En route · navigation active",
        "Yola çıkılmadı" to "Not departed",
        "Çevrimiçi" to "Online",
        "Çevrimdışı" to "Offline",

        "Bağlantı yok · kayıtlar kuyrukta" to "No connection · records queued",
        "Önce sıradaki işi teslim edin" to "Deliver your current job first",
        "İlan kabulü bağlantı gerektirir · çevrimdışısınız." to
            "Accepting a load needs a connection · you are offline.",
        "İlan başka bir sürücü tarafından alındı." to "Another driver took this load.",
        "Kabul başarısız" to "Accept failed",
        "İşi kabul et" to "Accept load",
        "Kabul edildi" to "Accepted",
        "Açık ilan" to "Open load",
        "Açık ilan yok" to "No open loads",
        "Depo ilan açtığında burada görünür." to "Loads posted by the warehouse appear here.",
        "İş size atandı" to "Job assigned to you",
        "Yeni ilan" to "New load",
        "Senkron tamamlandı" to "Sync complete",
        "Tüm kayıtlar sunucuya iletildi." to "All records were sent to the server.",

        "Navigasyon" to "Navigation",
        "Oturum süresi doldu" to "Session expired",
        "Yeniden giriş yapın." to "Please sign in again.",
        "A7'ye bağlan" to "Connect the A7",
        "A7'yi açın; Bluetooth ile bulunur (ad NA7…)" to
            "Turn on the A7; it is found over Bluetooth (name NA7…)",

        "Açık iş yok" to "No open job",

        "BAĞLANTI" to "CONNECTION",
        "Bağlantıyı kes" to "Disconnect",
        "Bildirim yok" to "No notifications",
        "Cihaz jetonu" to "Device token",
        "Cihaz jetonu geçersiz · yeniden giriş yapın" to "Device token invalid · sign in again",
        "Demo okuyucu" to "Demo reader",
        "Durum" to "Status",

        "EL TERMİNALİ · PALET OKUMASI" to "HANDHELD READER · PALLET SCAN",
        "GEE-A7 bağlı değil · okuma demo olarak tutanağa işlenir" to
            "GEE-A7 not connected · the scan is recorded as demo",
        "Gönderilemedi" to "Could not send",
        "Gönderiliyor…" to "Sending…",
        "Hesap kapatıldı" to "Account disabled",
        "KABUL" to "ACCEPT",
        "KALAN" to "REMAINING",
        "KOLİ" to "CASES",
        "KUYRUK" to "QUEUE",
        "Konumu ilerlet" to "Advance position",
        "Kuyruk" to "Queue",
        "Kuyruk boş" to "Queue empty",
        "MESAFE" to "DISTANCE",
        "Mevcut PIN hatalı." to "The current PIN is wrong.",
        "MİL BAŞI" to "PER MILE",
        "Navigasyonu aç" to "Open navigation",
        "PIN değiştirilemedi" to "Could not change the PIN",
        "PIN ile gir" to "Use PIN",
        "Panodan ilan kabul edin veya deponun size tayin etmesini bekleyin." to
            "Accept a load from the board or wait for the warehouse to assign one.",
        "SENKRON" to "SYNC",
        "Son senkron" to "Last sync",
        "Sonuç" to "Result",
        "Sunucu" to "Server",
        "Sunucu adresi veya cihaz jetonu girilmedi · Cihaz ayarları" to
            "No server address or device token · Device settings",
        "Sürücü" to "Driver",
        "Sürücü girişi" to "Driver sign-in",
        "Sürüm" to "Version",
        "TUTANAK" to "RECORD",
        "Tek iş kuralı" to "One job at a time",
        "Teslim kaydı gönderildi" to "Delivery record sent",
        "Teslim tutanağı" to "Delivery record",
        "Tutanak varıştan sonra açılır" to "The record opens after arrival",
        "Tümünü okundu say" to "Mark all read",
        "VARIŞ" to "ARRIVAL",
        "Yeni ilan, tayin ve varış bildirimleri burada birikir." to
            "New loads, assignments and arrivals collect here.",
        "Yola çık" to "Start the trip",
        "Yola çıkıldı" to "Trip started",
        "YÜK" to "LOAD",
        "Yük panosunu aç" to "Open the load board",
        "Yükleme" to "Pickup",
        "açık ilan" to "open loads",

        "bağlanıyor…" to "connecting…",
        "bağlı" to "connected",
        "bağlı değil" to "not connected",
        "demo" to "demo",
        "depo işi geri aldı" to "the warehouse took the job back",
        "envanter hazır · tetiğe basın veya Oku" to "inventory ready · pull the trigger or tap Scan",
        "fotoğraf" to "photo",
        "hata" to "error",
        "henüz senkron yok" to "no sync yet",
        "imza" to "signature",
        "iş kabulü" to "job accepted",
        "kayıt" to "records",
        "kayıt gönderildi" to "records sent",
        "kayıt kuyrukta" to "records queued",
        "kimlik" to "identity",
        "koli" to "cases",
        "güzergâh" to "route",
        "konum" to "position",
        "okunmamış" to "unread",
        "palet" to "pallets",
        "palet okuması" to "pallet scan",
        "son senkron" to "last sync",
        "teslim kaydı" to "delivery record",
        "tutanak açılabilir" to "the record can be opened",
        "varış" to "arrival",
        "verilmedi" to "not issued",
        "yola çıkıldı" to "trip started",
        "zaten vardı" to "already there",

        "İlk giriş bağlantı gerektirir · çevrimiçi olun" to
            "The first sign-in needs a connection · go online",
        "İş iptal edildi" to "Job cancelled",
        "İş kabul edildi" to "Job accepted",

        "ADRES VE İRTİBAT" to "ADDRESS AND CONTACT",
        "Göster" to "Show",
        "YÜKLEME" to "PICKUP",
        "TESLİM" to "DELIVERY",
        "Ara" to "Call",
        "Merkay deposu" to "Merkay DC",
        "Arama uygulaması yok · numara kopyalandı" to "No phone app · the number was copied",
        "Şimdi senkronize et" to "Sync now",
    )
}
