package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.EnumG
import com.gg.reader.api.protocol.gx.MsgBaseInventoryEpc
import com.gg.reader.api.protocol.gx.ParamEpcReadTid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Envanteri başlat (single → mod 0, değilse mod 1).
suspend fun A7Client.startInventory(single: Boolean, c: GClient) = withContext(Dispatchers.IO) {
    // Errors are logged and the result is false; true only when the reader accepted the command.
    // Cancellation is passed on.
    runCatching {
        val msg = MsgBaseInventoryEpc()
        msg.antennaEnable = EnumG.AntennaNo_1
        msg.inventoryMode = if (single) EnumG.InventoryMode_Single else EnumG.InventoryMode_Inventory
        if (readTid) {
            val tid = ParamEpcReadTid()
            tid.mode = 0
            tid.len = 6
            msg.readTid = tid
        }
        c.sendSynMsg(msg, A7.MSG_TIMEOUT)
        msg.rtCode == 0
    }.onFailure { if (it is CancellationException) throw it; pushLog("envanter hatası: ${it.message}") }
        .getOrDefault(false)
}
