/*
 * Sends a synchronous EPC inventory start on antenna 1 in inventory mode and wraps any throw in a
 * failed Result.
 */
package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.EnumG
import com.gg.reader.api.protocol.gx.MsgBaseInventoryEpc

fun startInventory(grClient: GClient): Result<Unit> = runCatching {
    val msg = MsgBaseInventoryEpc().apply {
        antennaEnable = EnumG.AntennaNo_1
        inventoryMode = EnumG.InventoryMode_Inventory
    }
    grClient.sendSynMsg(msg, A7.MSG_TIMEOUT)
}
