package com.zenriro.driver.hardware

import android.content.Context

/** Common RFID contract so screens drive either real hardware or the simulator. */
interface RFIDReader {
    val name: String
    val detail: String
    val isConnected: Boolean
    /**
     * Separates a physical reader from the simulator, regardless of connection state.
     */
    val isHardware: Boolean
    /** Short status line for the UI. */
    val statusText: String

    /** Connect the reader. */
    fun connect(ctx: Context)
    fun disconnect()
    /** Push power/band config to the reader. */
    fun configure(ctx: Context, powerDBm: Int, bandIndex: Int)
    /** Run an inventory; reports progress as it goes. */
    suspend fun inventory(expected: Int, onProgress: (Int) -> Unit): Int
}
