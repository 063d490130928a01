package com.zenriro.driver.hardware

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

/** Holds the real reader, keeps the simulator available as fallback. */
class RFIDReaders(scope: CoroutineScope) {
    val a7 = A7Reader(scope)
    val demo = DemoRFIDReader()

    /** True when the hardware reader was connected at the last refresh. */
    var useHardware by mutableStateOf(false)
        /**
         * Only refresh() changes this. Being Compose state, changes recompose readers.
         */
        private set

    /** The active reader for UI. */
    val active: RFIDReader get() = if (a7.isConnected) a7 else demo

    /**
     * active is re-evaluated on every read, while useHardware is a snapshot that can lag until
     * this runs.
     */
    fun refresh() { useHardware = a7.isConnected }
}
