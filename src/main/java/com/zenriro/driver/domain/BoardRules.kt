package com.zenriro.driver.domain

import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T

/**
 * Teklif panosu iş akışı: saf (context/Android gerektirmeyen) türetmeler.
 */
object BoardRules {

    /** Kabul engeli gerekçesinin başı. */
    const val ACCEPT_BLOCK_PREFIX: String = "Önce sıradaki işi teslim edin"
    /**
     * open and mine split loads by whether the id is in accepted.
     */
    fun open(loads: List<Load>, accepted: Set<String>): List<Load> = loads.filter { it.id !in accepted }

    fun mine(loads: List<Load>, accepted: Set<String>): List<Load> = loads.filter { it.id in accepted }

    /** Kabul edilmiş işlerden toplam kazanç. */
    fun earnings(loads: List<Load>, accepted: Set<String>): Int = mine(loads, accepted).sumOf { it.pay }

    /** Ortalama dolar/mil; şoför henüz hiç kabul etmemişse açık panoya düşer. */
    fun avgPerMile(loads: List<Load>, accepted: Set<String>): Double {
        // The open board counts only when nothing is accepted; if both lists are empty, the result
        // is 0.0.
        val pool = mine(loads, accepted).ifEmpty { open(loads, accepted) }
        if (pool.isEmpty()) return 0.0
        // This is an unweighted mean of per-mile rates: 2.0 and 3.0 average to 2.5 regardless of
        // distance.
        return pool.sumOf { it.perMile } / pool.size
    }

    /** Açık bir iş varsa yeni iş kabulünü engelleyen gerekçeyi döndürür; yoksa null. */
    fun acceptBlockReason(openJob: Delivery?): String? {
        if (openJob != null) {
            return "${T(ACCEPT_BLOCK_PREFIX)} · ${openJob.id} · ${openJob.custShort}"
        }
        return null
    }

    /** Kabul edilen teklifi bir teslimat kaydına dönüştürür. */
    fun delivery(l: Load, profile: DriverProfile): Delivery {
        // "LD-1001" becomes "DLV-1001"; an id without the prefix is kept whole.
        val did = "DLV-${l.id.removePrefix("LD-")}"
        // A latitude of exactly 0.0 gives "—" as geo; otherwise it shows four decimals in the
        // current language's locale.
        return Delivery(
            id = did, cust = l.to, addr = "${l.toAddr} · USA",
            when_ = l.drop, cases = l.cases, exp = l.cases,
            read = 0, carrier = profile.carrierLine,
            who = l.who, idType = l.idType, idNo = l.idNo,
            geo = if (l.lat == 0.0) "—" else String.format(Lang.current.locale, "%.4f, %.4f", l.lat, l.lon),
            lat = l.lat, lon = l.lon,
            mi = l.mi, prog = 0.0,
            prod = l.eq, cont = l.ref,
            drvId = false, drvSig = false, drvPhoto = 0,
            // Gönderici kaynağını ve telefonları taşı.
            fromName = l.from, fromAddr = l.fromAddr,
            fromPhone = l.fromPhone, toPhone = l.toPhone
        )
    }

    /** Açık bir iş yoksa yeni iş kabul edilebilir. */
    fun canAccept(openJob: Delivery?): Boolean = openJob == null
}
