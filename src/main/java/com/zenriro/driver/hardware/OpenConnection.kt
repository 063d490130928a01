/*
 * Sets printing and heartbeat on the client, then opens the transport chosen by the reader's
 * connection type. Any throw becomes false, and its message is kept.
 */
package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient

// open*() boolean döner (false = başarısız); hata olursa lastError yazılır ve false döner.
suspend fun openConnection(grClient: GClient, reader: A7Client): Boolean = try {
    grClient.setPrint(false)
    // A heartbeat of zero or less turns heartbeat sending off.
    grClient.setSendHeartBeat(reader.heartbeat > 0)
    grClient.setHeartBeatTimeout(reader.heartbeat)
    when (reader.conn) {
        A7Conn.TCP -> grClient.openTcp("${reader.host}:${reader.port}", A7.OPEN_TIMEOUT)
        A7Conn.SERIAL -> grClient.openAndroidSerial(reader.serialPath, A7.OPEN_TIMEOUT)
        A7Conn.BLE -> reader.openVendorBle(grClient)
        A7Conn.USB_HID -> grClient.openAndroidUsbHid(null)
    }
} catch (t: Throwable) {
    reader.lastError = t.message ?: t.toString()
    false
}
