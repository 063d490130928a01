/*
 * Writes a new EPC to one tag already in the field. It first halts any running inventory and reads
 * the tag's current EPC. It then uses that EPC as a match filter, so only that tag is rewritten,
 * with write power capped. The outcome goes to the log and writeState, and each return path
 * reports once through onDone.
 */
package com.zenriro.driver.hardware

import com.gg.reader.api.dal.GClient
import com.gg.reader.api.protocol.gx.MsgBaseStop
import com.gg.reader.api.protocol.gx.MsgBaseWriteEpc
import com.gg.reader.api.protocol.gx.ParamEpcFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Hedef etiketin mevcut EPC'siyle filtreleyerek yeni EPC yaz. Hedef anten alanında
 * olmalı. Ayrıntılı tanılama (sonuç kodu + reader mesajı) log'a yazılır.
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
internal suspend fun A7Client.writeEpc(c: GClient?, clean: String, onDone: (Boolean) -> Unit) {
    val client =
        c ?: run {
            writeState = "A7 bağlı değil — önce cihaza bağlanın"
            onDone(false)
            return
        }
    // Aktif envanteri durdur (bayrak sıfırlanır)
    withContext(Dispatchers.IO) { runCatching { client.sendSynMsg(MsgBaseStop(), A7.MSG_TIMEOUT) } }
    // The stop result is ignored, so the flag is cleared here regardless.
    inventoryRunning = false
    delay(150)

    // Hedef etiketin mevcut EPC'si (menzilde olmalı)
    val target =
        findTagInField(client) ?: run {
            writeState = "yazma hatası · antende etiket yok · Etiketi okuyucunun önüne 10–20 cm mesafeye getirin"
            pushLog("yazma iptal: menzilde etiket yok")
            onDone(false)
            return
        }

    // Yazma gücü en fazla 13 dBm
    val power = if (maxPower > 0) minOf(A7.WRITE_DBM, maxPower) else A7.WRITE_DBM
    setPower(client, power)

    // If sending throws before rtCode is read, the code stays -1 and msg stays empty for the log
    // and failure text.
    var code = -1
    var msg = ""
    val ok =
        withContext(Dispatchers.IO) {
            runCatching {
                val w =
                    MsgBaseWriteEpc().apply {
                        antennaEnable = 1
                        stayCarrierWave = 1
                        area = 1
                        // Area 1 starting at word 2 is the Gen2 EPC bank past its CRC and PC
                        // words.
                        start = 2
                        hexWriteData = clean
                        hexPassword = accessPassword
                        filter = ParamEpcFilter().apply {
                            area = 1
                            // Bit 32 is the same EPC start in bits. A 24-hex-digit target gives
                            // bitLength 96.
                            bitStart = 32
                            hexData = target
                            bitLength = target.length * 4
                        }
                    }
                client.sendSynMsg(w, A7.WRITE_TIMEOUT)
                code = w.rtCode
                msg = w.rtMsg ?: ""
                code == 0
            }
        }
    // An exception's message replaces the reader message.
    ok.exceptionOrNull()?.let { msg = it.message ?: "" }
    val success = ok.getOrDefault(false)
    pushLog("yazma: $clean · hedef $target · $power dBm · kod $code · '$msg'")
    if (!success) {
        writeState = writeFailureText(code, msg, -1)
        onDone(false)
        return
    }
    pushLog("yazma OK: $clean")
    // onDone(true) fires before the restarted inventory confirms verifyTarget.
    if (writeVerify) {
        verifyTarget = clean
        writeState = "yazıldı · doğrulanıyor…"
        startInventory()
    } else {
        writeState = "✓ yazıldı · EPC $clean"
    }
    onDone(true)
}
