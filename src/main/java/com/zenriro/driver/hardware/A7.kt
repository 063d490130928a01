package com.zenriro.driver.hardware

/**
 * Cihaz katmanının yapılandırma sabitleri.
 */
object A7 {
    // --- LAN / TCP --------------------------------------------------------
    const val DEFAULT_HOST = "192.168.1.168"
    /**
     * Kept as a String, unlike the numeric timeouts: it is joined with the host as "host:port".
     */
    const val DEFAULT_PORT = "8160"
    const val OPEN_TIMEOUT = 5
    const val MSG_TIMEOUT = 3000

    // --- Seri --------------------------------------------------------------
    const val DEFAULT_SERIAL = "/dev/ttyS0:115200"

    // --- BLE ---------------------------------------------------------------
    const val BLE_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
    /**
     * After the 3-byte ATT header, an MTU of 247 leaves 244 bytes of payload per packet.
     */
    const val BLE_MTU = 247
    const val BLE_READY_TIMEOUT = 8000L
    const val NOTIFY_SETTLE_MS = 900L

    // --- Gen2 write --------------------------------------------------------
    const val MIN_WRITE_POWER = 13
    /**
     * Equals MIN_WRITE_POWER, so writes run at the lowest allowed power, 13.
     */
    const val WRITE_DBM = 13
    const val WRITE_TIMEOUT = 12000

    // --- Find Tag ----------------------------------------------------------
    const val FIND_TAG_TIMEOUT = 4000L

    /**
     * Ascending; 33 is the highest selectable step.
     */
    val POWER_STEPS = listOf(5, 10, 15, 20, 25, 30, 33)
    val BANDS = listOf(
        "ÇKB 920–925" to 0,
        "ÇKB 840–845" to 1,
        "FCC 902–928" to 3,
        "ETSI 866–868" to 4,
        "JP 916.8–920.4" to 5,
        "TW 922.25–927.75" to 6,
        "ID 923.125–925.125" to 7,
        "RUS 866.6–867.4" to 8,
    )
    val SESSIONS = listOf("S0", "S1", "S2", "S3")
    val INVENTORY_FLAGS = listOf("A", "B", "A & B")
    val DEDUPE_STEPS = listOf(0, 500, 1000, 3000, 5000)
    val RSSI_STEPS = listOf(0, 40, 50, 60, 70)

    const val NAME = "GEE-A7 · taşınabilir UHF"

    /** Gen2 write PC word = (EPC 16-bit word sayısı << 11) hex. */
    fun pcWord(hexData: String): String =
        String.format(
            "%04X",
            (((hexData.trim().length + 3) / 4 shl 11) and 0xFFFF),
        )
}
