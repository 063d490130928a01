package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.MsgBaseSetPower
import java.util.Hashtable

// Okuyucunun çıkış gücünü ayarla (anten 1).
internal fun GClient.setPower(dbm: Int): Result<Unit> = runCatching {
    val msg = MsgBaseSetPower()
    val dic = Hashtable<Int, Int>()
    // Only antenna 1 gets an entry, matching the single antenna startInventory enables.
    dic[1] = dbm
    msg.dicPower = dic
    msg.powerDownSave = 0   // kapatılınca korunmasın
    sendSynMsg(msg, A7.MSG_TIMEOUT)   // rtCode denetlenmez; yalnızca istisnalar hata sayılır
}
