/*
 * Works out proof-of-delivery completion from a Delivery and its PODRecord. The four steps are the
 * pallet scan, ID, signature and all photo slots filled, and each has one check. stepsDone, flags,
 * missing, isDone and canSubmit are all built from these checks. seed makes a starting record from
 * the delivery's own counts.
 */
package com.zenriro.driver.domain

/** Tamamlama / gönderim kuralları. */
object PODRules {
    const val STEP_COUNT = 4
    const val PHOTO_SLOTS = 3

    /**
     * An RFID read counts as the full expected amount. Otherwise the larger of the delivery's read
     * count and the local scan count is used, so read 3 and scanned 5 gives 5.
     */
    fun scanned(d: Delivery, r: PODRecord): Int = if (r.rfidDone) d.exp else maxOf(d.read, r.scanned)
    fun scanOK(d: Delivery, r: PODRecord): Boolean = scanned(d, r) >= d.exp
    fun photoOK(r: PODRecord): Boolean = r.photoCount >= PHOTO_SLOTS

    /** Tamamlanan adım sayısı (0..4). */
    fun stepsDone(d: Delivery, r: PODRecord): Int =
        listOf(scanOK(d, r), r.idTaken, r.sigTaken, photoOK(r)).count { it }

    /**
     * True only when all four checks pass.
     */
    fun isDone(d: Delivery, r: PODRecord): Boolean = stepsDone(d, r) == STEP_COUNT

    /** Adım bayrakları. */
    fun flags(d: Delivery, r: PODRecord): List<Boolean> =
        listOf(scanOK(d, r), r.idTaken, r.sigTaken, photoOK(r))

    /**
     * The labels are user-facing text in step order, and the photo entry shows progress, for
     * example "fotoğraf (2/3)".
     */
    fun missing(d: Delivery, r: PODRecord): List<String> = buildList {
        if (!scanOK(d, r)) add("palet okuması")
        if (!r.idTaken) add("kimlik")
        if (!r.sigTaken) add("imza")
        if (!photoOK(r)) add("fotoğraf (${r.photoCount}/$PHOTO_SLOTS)")
    }

    /** Gönderim yalnızca tüm adımlar tamamsa ve henüz gönderilmemişse. */
    fun canSubmit(d: Delivery, r: PODRecord): Boolean = isDone(d, r) && !r.sent

    /** Teslimat verisinden yerel POD kaydı üretir; tüm adımlar tamamsa gönderildi işaretler. */
    fun seed(d: Delivery): PODRecord = PODRecord(
        scanned = d.read, rfidDone = d.read >= d.exp, idTaken = d.drvId,
        photoSlots = (0 until PHOTO_SLOTS).map { it < d.drvPhoto }
    ).also { it.sent = isDone(d, it) }
}
