/*
 * Sets antenna 1 to the given dBm synchronously and returns the reader's return code, or -99 when
 * anything throws.
 */
package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.MsgBaseSetPower
import java.util.Hashtable

// Gücü uygula; okuyucunun dönüş kodunu, hata olursa -99 döndür.
fun A7Client.applyPower(c: GClient, dbm: Int): Int {
    return try {
        val msg = MsgBaseSetPower()
        val dic = Hashtable<Int, Int>()
        dic[1] = dbm
        msg.dicPower = dic
        msg.powerDownSave = if (powerSave) 1 else 0
        c.sendSynMsg(msg, A7.MSG_TIMEOUT)
        // This is read after sendSynMsg returns, so it holds the reply's code.
        msg.rtCode
    } catch (e: Throwable) {
        -99
    }
}
