/*
 * Stops the reader and then closes the client; only the outcome of the close is returned.
 */
package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.MsgBaseStop

// Durdurma başarısız olsa da bağlantı kapatılır.
fun closeReader(grClient: GClient): Result<Boolean> {
    runCatching { grClient.sendSynMsg(MsgBaseStop(), A7.MSG_TIMEOUT) }
    return runCatching { grClient.close() }
}
