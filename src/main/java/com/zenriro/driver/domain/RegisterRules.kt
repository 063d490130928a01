package com.zenriro.driver.domain

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Sürücü kayıt sihirbazının kuralları: adım başlıkları, adım adım doğrulama, seçenek listeleri
 * ve tarih/ay yardımcıları. Hata metinleri Türkçe anahtardır; ekranda localizedError çevirir.
 */
object RegisterRules {
    /** Adım başlıkları (8 adım, 0..7). */
    val stepTitles: List<String> = listOf(
        "Kişisel bilgiler", "CDL · ticari sürücü belgesi", "DOT sağlık belgesi", "Uygunluk ve onaylar",
        "İş geçmişi", "Araç ve sigorta", "Belgeler", "Onay ve imza",
    )

    /** ABD eyalet kodları (DC dahil). */
    val states: List<String> = listOf(
        "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA",
        "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM",
        "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA",
        "WV", "WI", "WY",
    )

    val cdlClasses: List<String> = listOf("A", "B", "C")

    /** Uzmanlıklar: kod → Türkçe ad (ad ekranda T ile çevrilir). */
    val endorsements: List<Pair<String, String>> = listOf(
        "H" to "Tehlikeli madde", "N" to "Tanker", "T" to "Çift / üçlü römork",
        "X" to "Tanker + tehlikeli madde", "P" to "Yolcu",
    )

    enum class AgeStatus { UNKNOWN, TOO_YOUNG, INTRASTATE_ONLY, OK }

    /** 18 altı: TOO_YOUNG · 18–20: yalnız eyalet içi · 21+: OK; tarih yoksa UNKNOWN. */
    fun ageStatus(dob: Long?): AgeStatus {
        if (dob == null) return AgeStatus.UNKNOWN
        val b = Calendar.getInstance().apply { timeInMillis = dob }
        val now = Calendar.getInstance()
        var age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR)
        // Doğum günü bu yıl henüz gelmediyse bir yaş eksik.
        if (now.get(Calendar.MONTH) < b.get(Calendar.MONTH) ||
            (now.get(Calendar.MONTH) == b.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))) age--
        return when {
            age < 18 -> AgeStatus.TOO_YOUNG
            age < 21 -> AgeStatus.INTRASTATE_ONLY
            else -> AgeStatus.OK
        }
    }

    /** Yalnız rakamlar ("(201) 555-0142" → "2015550142"). */
    fun digits(s: String): String = s.filter { it.isDigit() }

    /** Sunucuya giden tarih: yerel "yyyy-MM-dd"; tarih yoksa "". */
    fun dateString(ms: Long?): String =
        ms?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(it)) } ?: ""

    /** Yıl, 1'den başlayan ay ve günden yerel gece yarısı (ms). */
    fun dateOf(year: Int, month: Int, day: Int): Long =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day) }.timeInMillis

    /** Ay değeri "YYYY-MM" (ay 1..12). */
    fun ym(year: Int, month: Int): String = String.format(Locale.US, "%04d-%02d", year, month)

    /** "YYYY-MM" → yıl·12 + ay−1 (ardışık ay sırası); boş veya bozuk değer null. */
    fun monthIndex(ym: String): Int? {
        val m = Regex("^(\\d{4})-(\\d{1,2})$").find(ym) ?: return null
        val month = m.groupValues[2].toInt()
        if (month !in 1..12) return null
        return m.groupValues[1].toInt() * 12 + month - 1
    }

    /** Teminat tutarı: rakamlar sayı olarak; boşsa 0. */
    fun amount(s: String): Long = digits(s).toLongOrNull() ?: 0L

    /** 4 haneli araç numarasından erişim kodu (OL-DRV-####); değilse null. */
    fun accessCode(unit: String): String? =
        if (unit.length == AccessCodeRules.DIGIT_COUNT && unit.all { it.isDigit() }) AccessCodeRules.fromDigits(unit) else null

    /** Tüm FMCSA onayları verildi mi. */
    fun consentsOK(c: RegisterDraft.Compliance): Boolean =
        c.mvr && c.psp && c.clearinghouse && c.drugTest && c.background

    /**
     * Son 36 ayın (bu ay dahil) kaç ayı bir işverenle kapsanıyor. Boş bitiş "Halen" = bu ay;
     * çakışan aylar bir kez sayılır.
     */
    fun employmentMonths(list: List<RegisterDraft.Employer>): Int {
        val now = Calendar.getInstance()
        val cur = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH)
        val covered = HashSet<Int>()
        for (e in list) {
            val from = monthIndex(e.from) ?: continue
            val to = if (e.to.isEmpty()) cur else monthIndex(e.to) ?: continue
            for (i in maxOf(from, cur - 35)..minOf(to, cur)) covered.add(i)
        }
        return covered.size
    }

    /** Bu taslak için istenen belgeler: owner-only belgeler yalnız kendi aracı olana, TWIC yalnız TWIC'i olana. */
    fun docKinds(d: RegisterDraft): List<RegDocKind> = RegDocKind.entries.filter {
        (!it.ownerOnly || d.vehicle.ownerOperator) && (it != RegDocKind.TWIC || d.cdl.twic)
    }

    /** İstenen belgelerden fotoğrafı alınmış olanlar. */
    fun capturedDocs(d: RegisterDraft): List<RegDocKind> =
        docKinds(d).filter { !d.docs[it.wire].isNullOrEmpty() }

    private fun future(ms: Long?) = ms != null && ms > System.currentTimeMillis()
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val ZIP = Regex("^\\d{5}(-\\d{4})?$")

    /** Bir adımın eksik/hatalı alanları (Türkçe anahtarlar); boş liste = adım tamam. */
    fun errors(d: RegisterDraft, step: Int): List<String> = buildList {
        when (step) {
            0 -> {
                val p = d.personal
                if (p.firstName.isBlank()) add("Ad gerekli")
                if (p.lastName.isBlank()) add("Soyad gerekli")
                if (p.dob == null) add("Doğum tarihi gerekli")
                else if (ageStatus(p.dob) == AgeStatus.TOO_YOUNG) add("Sürücü en az 18 yaşında olmalı")
                if (digits(p.phone).length != 10) add("Telefon geçersiz · 10 hane")
                if (!EMAIL.matches(p.email.trim())) add("E-posta geçersiz")
                if (p.address.isBlank()) add("Adres gerekli")
                if (p.city.isBlank()) add("Şehir gerekli")
                if (p.state.isBlank()) add("Eyalet seçin")
                if (!ZIP.matches(p.zip)) add("ZIP geçersiz · 5 hane")
                if (p.emergencyName.isBlank()) add("Acil durum kişisi gerekli")
                if (digits(p.emergencyPhone).length != 10) add("Acil durum telefonu geçersiz")
                if (p.ssnLast4.length != 4) add("SSN son 4 hane gerekli")
            }
            1 -> {
                val c = d.cdl
                if (c.number.isBlank()) add("CDL numarası gerekli")
                if (c.state.isBlank()) add("CDL eyaleti seçin")
                if (c.cdlClass.isBlank()) add("CDL sınıfı seçin")
                if (c.issued == null) add("CDL veriliş tarihi gerekli")
                if (!future(c.expires)) add("CDL geçerlilik tarihi gelecekte olmalı")
                if (c.issued != null && c.expires != null && c.issued >= c.expires) add("Veriliş tarihi geçerlilik tarihinden önce olmalı")
                if (c.twic && !future(c.twicExpires)) add("TWIC geçerlilik tarihi gelecekte olmalı")
            }
            2 -> {
                val m = d.medical
                if (!future(m.expires)) add("Sağlık belgesi geçerlilik tarihi gelecekte olmalı")
                if (m.examiner.isBlank()) add("Muayene eden hekim adı gerekli")
                if (m.registryNo.isBlank()) add("National Registry numarası gerekli")
            }
            3 -> {
                val c = d.compliance
                if (!consentsOK(c)) add("Devam için tüm onaylar açık olmalı")
                if (c.suspended && c.suspensionNote.isBlank()) add("Ehliyet askısı için açıklama gerekli")
            }
            4 -> {
                if (d.employment.isEmpty()) add("En az bir işveren girin")
                // Numaralı iletiler "2. işveren adı gerekli" biçimindedir; numara çevrilmeden kalır.
                d.employment.forEachIndexed { i, e ->
                    val n = i + 1
                    val from = monthIndex(e.from)
                    if (e.employer.isBlank()) add("$n. işveren adı gerekli")
                    if (from == null) add("$n. işveren başlangıç ayı gerekli")
                    else monthIndex(e.to)?.let { to -> if (to < from) add("$n. işveren bitiş ayı başlangıçtan önce") }
                }
                val months = employmentMonths(d.employment)
                if (d.employment.isNotEmpty() && months < 36 && d.employmentGapNote.isBlank())
                    add("Son 36 ayın $months ayı kapsanıyor · boşluklar için açıklama girin")
            }
            5 -> {
                val v = d.vehicle
                // Araç numarası boş bırakılabilir (sevkiyat atar); girilirse 4 hane.
                if (v.unit.isNotEmpty() && accessCode(v.unit) == null) add("Araç numarası 4 hane olmalı")
                if (v.ownerOperator) {
                    val thisYear = Calendar.getInstance().get(Calendar.YEAR)
                    if (v.vin.length != 17) add("VIN 17 karakter olmalı")
                    if (v.plate.isBlank()) add("Plaka gerekli")
                    if (v.plateState.isBlank()) add("Plaka eyaleti seçin")
                    if (v.year.toIntOrNull()?.let { it in 1950..thisYear + 1 } != true) add("Model yılı geçersiz")
                    if (v.make.isBlank()) add("Marka gerekli")
                    if (v.model.isBlank()) add("Model gerekli")
                    if (v.usdot.isBlank()) add("USDOT numarası gerekli")
                    if (v.insurer.isBlank()) add("Sigorta şirketi gerekli")
                    if (v.policyNo.isBlank()) add("Poliçe numarası gerekli")
                    if (v.liability.isBlank()) add("Sorumluluk teminatı gerekli")
                    if (v.cargo.isBlank()) add("Kargo teminatı gerekli")
                    if (!future(v.insuranceExpires)) add("Sigorta bitiş tarihi gelecekte olmalı")
                    if (!future(v.inspectionExpires)) add("DOT muayene bitiş tarihi gelecekte olmalı")
                }
            }
            6 -> {
                // İsteğe bağlı belgeler (W-9) eksik sayılmaz.
                val missing = docKinds(d).filter { !it.optional && d.docs[it.wire].isNullOrEmpty() }
                if (missing.isNotEmpty()) add("Eksik belge: " + missing.joinToString(", ") { it.title })
            }
            else -> {
                if (!d.agreed) add("Onay metnini kabul edin")
                if (d.signature.isEmpty()) add("İmza gerekli")
            }
        }
    }

    fun stepOK(d: RegisterDraft, step: Int): Boolean = errors(d, step).isEmpty()

    /** Gönderim için 8 adımın hepsi tamam olmalı. */
    fun isComplete(d: RegisterDraft): Boolean = (0 until 8).all { stepOK(d, it) }
}
