package com.zenriro.driver.hardware

/** Tarama sonucu: listeye ekle, otomatik bağlanma açıksa eşleşen cihaza bağlan. */
internal suspend fun A7Client.onDeviceFound(name: String, address: String) {
    // Deduplicate by address, so repeated scan hits add the device once. The auto-connect check
    // below still runs on every hit.
    if (found.none { it.address == address }) {
        found.add(A7Device(name, address))
        val label = name.ifEmpty { "(adsız)" }
        pushLog("bulundu: $label · $address")
        // Listeyi her eklemede yeniden sırala; adsız cihazlar sona.
        found.sortWith(compareByDescending<A7Device> { it.name.isNotEmpty() }.thenBy { it.name.ifEmpty { "zzz" } })
    }
    // Matches by name or address, ignoring case. An empty autoConnectName never triggers a
    // connect.
    if (autoConnect && autoConnectName.isNotEmpty() &&
        (name.equals(autoConnectName, true) || address.equals(autoConnectName, true))
    ) {
        stopScan()
        bleAddress = address
        connect()
    }
    // Henüz seçili cihaz yoksa bulunan ilk okuyucu (ad NA…) seçilir, adresi kaydedilir ve bağlanılır.
    if (bleAddress.isEmpty() && A7Device(name, address).isReader) {
        stopScan()
        select(A7Device(name, address))
        connect()
    }
}
