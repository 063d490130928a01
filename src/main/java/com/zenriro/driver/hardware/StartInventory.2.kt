package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.MsgBaseInventoryEpc
import com.gg.reader.api.protocol.gx.ParamEpcReadTid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Envanteri başlat (single → mod 0, değilse mod 1).
suspend fun A7Client.startInventory(single: Boolean, c: GClient) = withContext(Dispatchers.IO) {
    // Errors, including coroutine cancellation, are logged and swallowed, so callers always get
    // Unit and can't tell whether inventory started.
    runCatching {
        val msg = MsgBaseInventoryEpc()
        msg.antennaEnable = 1L                       // anten 1
        msg.inventoryMode = if (single) 1 xor 1 else 1 xor 0   // single → 0 ; else 1
        if (readTid) {
            val tid = ParamEpcReadTid()
            tid.mode = 0
            tid.len = 6
            msg.readTid = tid
        }
        c.sendSynMsg(msg, 3000)
    }.onFailure { pushLog("envanter hatası: ${it.message}") }
    Unit
}
