package com.zenriro.driver.app

import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.OutboxEntry
import com.zenriro.driver.hardware.RFIDReader

/**
 * POD scan: inventories the cartons still missing for a delivery, updating the count as reads
 * come in, then records the result and queues it in the outbox.
 */
suspend fun DriverState.scanMissingCartons(reader: RFIDReader, delivery: Delivery, start: Int, id: String) {
    // Only the remaining count is requested and n is relative, so start is added back: exp 12,
    // start 5 asks for 7, and n=3 shows 8.
    val got = reader.inventory(delivery.exp - start) { n -> updatePod(id) { it.scanned = start + n } }
    // Clamped so extra reads never exceed exp; rfidDone only when full.
    updatePod(id) { it.scanned = minOf(delivery.exp, start + got); it.rfidDone = it.scanned >= delivery.exp }
    scanning = false
    outbox.enqueue(OutboxEntry.Kind.POD_SCAN, "$id · ${T("palet okuması")}",
        "pod_scan · ${pod(id).scanned} / ${delivery.exp} ${T("koli")} · ${reader.name}",
        mapOf("delivery" to id, "read" to pod(id).scanned.toString(), "expected" to delivery.exp.toString(), "reader" to reader.name))
}
