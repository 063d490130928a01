package com.zenriro.driver.hardware

import android.content.Context
import com.zenriro.driver.app.T
import kotlinx.coroutines.delay

/**
 * Demo [RFIDReader] without hardware: simulates an inventory in timed steps and
 * reports progress so flows still work end-to-end.
 */
class DemoRFIDReader : RFIDReader {
    override val isHardware get() = false
    override val isConnected get() = true          // no hardware to pair
    override val name get() = T("Demo okuyucu")
    override val statusText get() = T("demo")
    override val detail get() = T("GEE-A7 bağlı değil · okuma demo olarak tutanağa işlenir")

    override fun connect(ctx: Context) {}
    override fun disconnect() {}
    override fun configure(ctx: Context, powerDBm: Int, bandIndex: Int) {}

    override suspend fun inventory(expected: Int, onProgress: (Int) -> Unit): Int {
        val steps = 12
        for (i in 1..steps) {
            delay(200)
            // Example: expected 24 reports 2, 4, … 24 over twelve 200 ms steps, about 2.4 s.
            onProgress((expected.toDouble() * i / steps).toInt())
        }
        // The demo always reports exactly the expected count, zero or negative included.
        return expected
    }
}
