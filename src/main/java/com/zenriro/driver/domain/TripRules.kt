package com.zenriro.driver.domain

import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Sefer durum makinesi + mesafe/zaman/ETA matematiği. SAF — Trip üstünde
 * çalışır.
 */
object TripRules {
    // ── durum geçişleri ──
    fun isOn(t: Trip) = t.accepted || t.progress > 0
    /**
     * Arrival depends only on progress, not on arrivedAt, so a trip seeded at 100 counts as
     * arrived.
     */
    fun arrived(t: Trip) = t.progress >= 100.0
    fun moving(t: Trip) = isOn(t) && !arrived(t)

    // ── mesafe/zaman/ETA ──
    /** Sürülmüş mil — yüzdeden, 0..100 sınırlı, mile yuvarlı. */
    fun driven(miles: Int, progress: Double) =
        (miles * min(100.0, max(0.0, progress)) / 100).roundToInt()
    /**
     * Example: 300 miles at 45% gives 135 driven and 165 remaining.
     */
    fun remaining(miles: Int, progress: Double) = miles - driven(miles, progress)
    /**
     * Example: 165 miles at 54 mph gives 183 minutes; a zero or negative speed yields 0.
     */
    fun minutes(remainingMiles: Int, mph: Int) =
        if (mph <= 0) 0 else (remainingMiles.toDouble() / mph * 60).roundToInt()

    /** Dakikayı insan okunur süreye çevirir ("14 sa 30 dk", "45 dk", "—"). */
    fun durationText(minutes: Int): String = when {
        // Zero or negative minutes, such as from a zero speed, show a dash.
        minutes <= 0 -> "—"
        minutes >= 60 -> "${minutes / 60} ${T("sa")} ${minutes % 60} ${T("dk")}"
        else -> "$minutes ${T("dk")}"
    }

    /** Tahmini varış saati (HH:mm) — şimdiden `minutes` dakika sonra. */
    fun etaText(now: Long, minutes: Int): String =
        SimpleDateFormat("HH:mm", Lang.current.locale)
            .format(Date(now + minutes * 60_000L))

    // ── eylemler ──
    /** Yola çık — tohumu en az 2'ye kaldır; zaten başladıysa dokunma. */
    fun accept(t: Trip, seed: Double, now: Long = System.currentTimeMillis()) {
        // A second accept leaves the first acceptedAt and progress untouched.
        if (isOn(t)) return
        t.accepted = true; t.acceptedAt = now; t.progress = max(2.0, seed)
    }
    /** İlerlet — 100'e varınca varış anını damgala. */
    fun advance(t: Trip, by: Double = STEP_PERCENT, now: Long = System.currentTimeMillis()) {
        // Ignored before accept and after arrival, so arrivedAt is stamped only once.
        if (!moving(t)) return
        t.progress = min(100.0, t.progress + by)
        if (t.progress >= 100) t.arrivedAt = now
    }
    /** Durum metni. */
    fun stateText(t: Trip): String = when {
        arrived(t) -> T("Teslim noktasına ulaşıldı")
        moving(t) -> T("Yolda · navigasyon aktif")
        else -> T("Yola çıkılmadı")
    }

    /**
     * Kalan mesafeden ilerleme yüzdesi: toplam yoksa 0, varış yarıçapındaysa 100,
     * arada 2..99 aralığına sınırlı.
     */
    fun progress(totalM: Double, remainingM: Double, arrivalRadiusM: Double = ARRIVAL_RADIUS_M): Double = when {
        totalM <= 0 -> 0.0
        // Inside the radius counts as arrived; otherwise the 99 cap keeps 100 for that check.
        // Example: 10000 total, 2500 remaining gives 75.
        remainingM <= arrivalRadiusM -> 100.0
        else -> max(2.0, min(99.0, (1 - remainingM / totalM) * 100))
    }

    /**
     * Aşama: 0 başlamadı · 1 yolda · 2 varıldı · 3 varıldı ve POD tamam.
     */
    fun stage(t: Trip, podDone: Boolean): Int = when {
        // podDone matters only once arrived.
        arrived(t) -> if (podDone) 3 else 2
        isOn(t) -> 1
        else -> 0
    }

    /**
     * POD evrakı ancak varışta açılır.
     */
    fun canOpenPOD(t: Trip): Boolean = arrived(t)

    /** Durum etiketi. */
    fun chipText(t: Trip): String = when {
        arrived(t) -> T("VARDI")
        isOn(t) -> T("YOLDA")
        else -> T("BEKLİYOR")
    }

    /**
     * Adıma atlanabilir mi — ilk kapalı adıma ([firstOpenStep]) kadar her adım açık.
     */
    fun canJump(step: Int, flags: List<Boolean>): Boolean = step <= firstOpenStep(flags)

    /** Teslimatın ilerlemesinden sefer hâlini tohumla. */
    fun seed(d: Delivery) = Trip(
        accepted = d.prog > 0,
        progress = d.prog,
        // Zaten ≥100 tohumlanan iş varılmış sayılır; gerçek an bilinmediğinden 0.
        arrivedAt = if (d.prog >= 100) 0L else null,
    )
    /**
     * İlk kapalı adımın indeksi; hiçbiri kapalı değilse 3.
     */
    fun firstOpenStep(flags: List<Boolean>): Int =
        flags.indexOfFirst { !it }.let { if (it < 0) 3 else it }

    const val ARRIVAL_RADIUS_M = 150.0
    const val CRUISE_MPH = 54
    const val TELEMETRY_SECONDS = 30
    const val STEP_PERCENT = 20.0
}
