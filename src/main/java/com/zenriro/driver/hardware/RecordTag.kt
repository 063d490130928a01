package com.zenriro.driver.hardware

// EPC'yi kaydet: toplam+1, son EPC, benzersizlere ekle, son listeye ekle (en başa, en fazla 50).
internal fun A7Client.recordTag(t: NationCodec.TagInfo) {
    // Blank EPCs are dropped before any counter or list changes.
    val epc = t.epc.uppercase()
    if (epc.isEmpty()) return
    totalReads += 1
    lastEPC = epc
    if (epc !in uniqueEPCs) uniqueEPCs.add(epc)
    val read = A7TagRead(epc, t.tid, 1, t.rssi, System.currentTimeMillis())
    // The newest read goes first; trimming the last entry caps the list at 50.
    recent.add(0, read)
    if (recent.size > 50) recent.removeAt(recent.lastIndex)
    onRead?.invoke(read)
}
