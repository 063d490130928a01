package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.MsgAppGetReaderInfo

// Okuyucu bilgisini sor: seri no, uygulama ve taban sürümü; hata olursa null.
fun A7Client.probeInfo(client: GClient): String? = try {
    val info = MsgAppGetReaderInfo()
    client.sendSynMsg(info, A7.MSG_TIMEOUT)
    // A nonzero return code or any thrown error gives null, never a partial string.
    if (info.rtCode == 0) "${info.readerSerialNumber} · uygulama ${info.appVersions} · taban ${info.systemVersions}" else null
} catch (e: Throwable) { null }
