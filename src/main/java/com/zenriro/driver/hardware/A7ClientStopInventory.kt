/*
 * Sends a stop message to the reader on the IO dispatcher and discards any failure, so calling it
 * is harmless when nothing is running.
 */
package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.MsgBaseStop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Aktif envanteri MsgBaseStop ile durdur; hatalar yok sayılır. */
internal suspend fun A7Client.stopInventory(client: GClient) {
    withContext(Dispatchers.IO) {
        runCatching { client.sendSynMsg(MsgBaseStop(), A7.MSG_TIMEOUT) }
    }
}
