/*
 * Records one tag read: the counters, the unique list, a recent list capped at 50 with the newest
 * first, the read callback and write verification.
 */
package com.zenriro.driver.hardware

import com.gg.reader.api.protocol.gx.LogBaseEpcInfo

fun onTagRead(reader: A7Client, epc: String, info: LogBaseEpcInfo) {
    reader.totalReads += 1
    reader.lastEPC = epc
    // Each EPC is stored once, however often it is read.
    if (epc !in reader.uniqueEPCs) reader.uniqueEPCs.add(epc)

    val read = A7TagRead(
        epc = epc,
        tid = info.tid ?: "",
        antenna = info.antId,
        rssi = info.rssi,
        at = System.currentTimeMillis(),
    )
    reader.recent.add(0, read)
    // When the 51st entry arrives, the oldest is dropped, so 50 remain.
    if (reader.recent.size > 50) {
        reader.recent.removeAt(reader.recent.lastIndex)
    }
    reader.onRead?.invoke(read)

    // Yazılan EPC okunduğunda yazım doğrulanmış sayılır ve envanter durdurulur.
    val expected = reader.verifyTarget
    if (expected != null && epc == expected) {
        // The target is cleared first, so later reads of the same EPC do not verify again.
        reader.verifyTarget = null
        reader.writeState = "✓ yazıldı ve doğrulandı · EPC $epc"
        reader.pushLog("doğrulandı: $epc")
        reader.stopInventory()
    }
}
