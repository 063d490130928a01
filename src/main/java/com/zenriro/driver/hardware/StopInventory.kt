/*
 * Sends a synchronous stop to the reader and wraps any throw in the Result.
 */
package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.MsgBaseStop

fun stopInventory(grClient: GClient): Result<Unit> = runCatching {
    grClient.sendSynMsg(MsgBaseStop(), A7.MSG_TIMEOUT)
}
