package com.zenriro.driver.hardware

/**
 * Stateful frame decoder:
 *  - one fragment can hold multiple/partial frames
 *  - bytes before 0xA0 are dropped; an invalid length or CRC skips 1 byte and resyncs on 0xA0
 *  - real frame: length <= 256 (0x100) and CRC valid, except that inventory
 *    (0x89) reports are accepted even with a bad CRC
 */
class NationFrameDecoder {
    /**
     * Holds bytes not yet consumed, carried across append calls until reset().
     */
    private var buffer = ByteArray(0)

    fun append(chunk: ByteArray): List<NationCodec.Frame> {
        buffer += chunk
        val out = mutableListOf<NationCodec.Frame>()
        while (buffer.size >= 5) {
            val idx = buffer.indexOfFirst { it == NationCodec.HEADER }
            if (idx < 0) { buffer = ByteArray(0); break }
            if (idx > 0) buffer = buffer.copyOfRange(idx, buffer.size)
            if (buffer.size < 2) break
            val len = buffer[1].toInt() and 0xFF
            // A frame is 0xA0, LEN, then LEN bytes. LEN 4 gives a 6-byte frame with no data.
            val total = len + 2 // 0xA0 + len-byte + len more
            // Dropping only the leading 0xA0 lets the next search find a header that may sit
            // inside the rejected bytes.
            if (total < 5 || total > 256) { buffer = buffer.copyOfRange(1, buffer.size); continue }
            // Partial frame; wait for more bytes and keep the buffer as is.
            if (buffer.size < total) break
            val frame = buffer.copyOfRange(0, total)
            val crcIdx = len
            // data region in the *response* = frame[4 until crcIdx]
            val dataLen = (len - 4).coerceAtLeast(0)
            val data = if (dataLen > 0) frame.copyOfRange(4, 4 + dataLen) else ByteArray(0)
            val low = frame[crcIdx].toInt() and 0xFF
            val high = frame[crcIdx + 1].toInt() and 0xFF
            val gotCrc = low or (high shl 8)
            val calc = NationCodec.crc16(frame.copyOfRange(1, crcIdx))
            // frame[3] is CMD. A frame that fails this check drops only its 0xA0, so a real frame
            // inside its bytes is still found.
            val crcOk = gotCrc == calc || frame[3] == NationCodec.CMD_INVENTORY // inventory reports pass regardless of CRC
            buffer = buffer.copyOfRange(if (crcOk) total else 1, buffer.size)
            if (crcOk) {
                out.add(NationCodec.Frame(frame[2], frame[3], data))
            }
        }
        return out
    }

    fun reset() { buffer = ByteArray(0) }
}
