/*
 * Builds and reads frames for the reader's serial protocol. Each command builder passes a command
 * byte and its data to frame, which adds the header, length, address and a crc16 checksum.
 * parseTagInfo reads the data of an already decoded Frame into a TagInfo. The hex helpers convert
 * EPC and password strings to bytes and back. The object holds no state.
 */
package com.zenriro.driver.hardware

/**
 * Wire protocol:
 *   frame = [0xA0][LEN][ADR][CMD][DATA...][CRC_LO][CRC_HI]
 *   LEN covers ADR..CRC inclusive (i.e. data.size + 4)
 *   CRC-16 poly 0x8408, init 0xFFFF, computed over LEN..end-of-DATA
 */
object NationCodec {
    const val HEADER: Byte = 0xA0.toByte()
    const val ADDRESS: Byte = 0x01

    // commands
    const val CMD_GET_READER_INFO: Byte = 0x60
    const val CMD_SET_POWER: Byte = 0x76
    const val CMD_INVENTORY: Byte = 0x89.toByte()
    const val CMD_STOP: Byte = 0x8C.toByte()
    const val CMD_GET_POWER: Byte = 0x77
    const val CMD_WRITE_EPC: Byte = 0x81.toByte()
    const val CMD_KILL_EPC: Byte = 0x83.toByte()
    const val CMD_LOCK_EPC: Byte = 0x84.toByte()
    const val CMD_ERASE_EPC: Byte = 0x82.toByte()

    /**
     * equals and hashCode are overridden because a data class compares ByteArray fields by
     * identity, so two frames with equal bytes would otherwise differ.
     */
    data class Frame(val address: Byte, val cmd: Byte, val data: ByteArray) {
        override fun equals(other: Any?): Boolean =
            other is Frame && address == other.address && cmd == other.cmd && data.contentEquals(other.data)

        override fun hashCode(): Int = (address * 31 + cmd) * 31 + data.contentHashCode()
    }

    // ---- CRC ----
    fun crc16(data: ByteArray, count: Int = data.size): Int {
        var crc = 0xFFFF
        // This is the reflected form. Each byte is XORed into the low bits and shifted right eight
        // times, and the polynomial is XORed in whenever the bit shifted out was 1. count lets a
        // caller checksum only a prefix.
        for (i in 0 until count) {
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) {
                val carry = crc and 1
                crc = crc shr 1
                if (carry != 0) crc = crc xor 0x8408
            }
        }
        crc = crc and 0xFFFF
        return crc
    }

    // ---- framing ----
    fun frame(cmd: Byte, data: ByteArray = ByteArray(0), address: Byte = ADDRESS): ByteArray {
        // With empty data LEN is 4, so the frame is six bytes: A0 04 01 CMD CRC_LO CRC_HI.
        val len = (data.size + 4).toByte()
        val body = byteArrayOf(len, address, cmd) + data          // LEN ADR CMD DATA
        val crc = crc16(body)
        val out = ByteArray(1 + body.size + 2)
        var i = 0
        out[i++] = HEADER
        for (b in body) out[i++] = b
        // The CRC goes out low byte first.
        out[i++] = (crc and 0xFF).toByte()
        out[i++] = ((crc shr 8) and 0xFF).toByte()
        return out
    }

    // ---- command builders ----
    fun makeGetReaderInfo() = frame(CMD_GET_READER_INFO)
    fun makeStop() = frame(CMD_STOP)
    fun makeGetPower() = frame(CMD_GET_POWER)

    /**
     * The data is a constant 0x01 followed by the session, truncated to one byte.
     */
    fun makeStartInventory(session: Int = 0): ByteArray =
        frame(CMD_INVENTORY, byteArrayOf(0x01, session.toByte()))

    /**
     * Power is clamped to 5..33, so 40 sends 33 and 0 sends 5.
     */
    fun makeSetPower(dbm: Int): ByteArray =
        frame(CMD_SET_POWER, byteArrayOf(dbm.coerceIn(5, 33).toByte()))

    /** Write a new EPC.
     *  DATA: [Pwd 4][LEN(words)][EPC...][WritePower]. */
    fun makeWriteEpc(epcHex: String, passwordHex: String = "00000000", writeDbm: Int = 20): ByteArray {
        val epc = hexToBytes(epcHex)
        // For example, 24 hex digits give 12 bytes, which is 6 words.
        val wordCount = (epc.size / 2)
        // A password shorter than four bytes is padded with trailing zero bytes.
        val data = hexToBytes(passwordHex, 4) +
            byteArrayOf((wordCount).toByte()) + epc +
            byteArrayOf(writeDbm.coerceIn(5, 33).toByte())
        return frame(CMD_WRITE_EPC, data)
    }

    // ---- response parsing ----
    data class TagInfo(val epc: String, val tid: String, val rssi: Int, val result: Int)

    /**
     * The data is read as result, RSSI, EPC length, EPC, then an optional TID length and TID. The
     * result is null when the data is too short or the result byte is nonzero. The TID stays empty
     * when it is absent or truncated.
     */
    fun parseTagInfo(f: Frame): TagInfo? {
        val d = f.data
        if (d.size < 3) return null
        val result = d[0].toInt() and 0xFF
        if (result != 0) return null
        val rssi = d[1].toInt() and 0xFF
        val epcLen = d[2].toInt() and 0xFF
        if (d.size < 3 + epcLen) return null
        val epc = bytesToHex(d, 3, epcLen)
        var tid = ""
        val tail = 3 + epcLen
        if (d.size > tail) {
            val tidLen = d[tail].toInt() and 0xFF
            if (d.size >= tail + 1 + tidLen) tid = bytesToHex(d, tail + 1, tidLen)
        }
        /**
         * The unsigned RSSI byte is shifted down by 256, so 200 becomes -56.
         */
        return TagInfo(epc, tid, rssi - 256, result)
    }

    // ---- hex ----
    fun hexToBytes(hex: String, padTo: Int = 0): ByteArray {
        // Characters that are not hex digits, such as spaces or colons, are dropped. An odd final
        // digit is ignored because n rounds down.
        val clean = hex.filter { it.isDigit() || it.uppercaseChar() in 'A'..'F' }
        val n = clean.length / 2
        val out = ByteArray(n) { i -> ((Character.digit(clean[i * 2], 16) shl 4) or Character.digit(clean[i * 2 + 1], 16)).toByte() }
        return if (padTo > 0 && n < padTo) out + ByteArray(padTo - n) else out
    }
    /**
     * Each byte becomes two uppercase hex digits. A range that runs past the array throws.
     */
    fun bytesToHex(b: ByteArray, from: Int = 0, count: Int = b.size - from): String =
        buildString(count * 2) { for (i in from until from + count) append("%02X".format(b[i])) }
}
