/*
 * Runs a GEE-A7 reader as an RFIDReader through an A7Client. connect and configure load
 * DeviceConfig and apply it to the client. inventory polls the client's unique EPC set every 250
 * ms until a stop rule fires. Status and detail text follow the client's current state.
 */
package com.zenriro.driver.hardware

import android.content.Context
import com.zenriro.driver.app.DeviceConfig
import com.zenriro.driver.app.T
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * [RFIDReader] backend over a GEE-A7 via Bluetooth: connects (or scans), applies
 * power and band, and runs an inventory until the expected count is reached, the
 * read count settles, or a time limit passes, then stops the inventory.
 */
class A7Reader(private val scope: CoroutineScope) : RFIDReader {
    val client = A7Client(scope)
    /**
     * Last settings loaded, replaced on each connect and configure call.
     */
    private var cfg = DeviceConfig()

    override val name get() = "GEE-A7 · Bluetooth"
    override val isHardware get() = true
    override val isConnected get() = client.state is A7Client.State.Connected

    override val statusText: String
        get() = when (val s = client.state) {
            is A7Client.State.Connected -> T("bağlı") + " · " + client.deviceLabel
            is A7Client.State.Connecting -> T("bağlanıyor…")
            is A7Client.State.Failed -> T("hata")
            else -> T("bağlı değil")
        }

    override val detail: String
        get() = when {
            client.state is A7Client.State.Failed -> client.lastError
            isConnected -> if (client.lastEPC.isBlank()) T("envanter hazır · tetiğe basın veya Oku")
                           else "EPC " + client.lastEPC
            else -> T("A7'yi açın; Bluetooth ile bulunur (ad NA7…)")
        }

    override fun connect(ctx: Context) {
        cfg = DeviceConfig.load(ctx)
        client.apply(cfg)
        // A stored BLE address means a direct reconnect; without one, the client scans.
        if (cfg.a7BleAddress.isNotBlank()) client.autoConnectIfConfigured(ctx)
        else client.startScan(ctx)
    }

    override fun disconnect() {
        client.stopScan()
        client.disconnect()
    }

    override fun configure(ctx: Context, powerDBm: Int, bandIndex: Int) {
        // Reloads from storage so other saved fields survive and only power and band change.
        cfg = DeviceConfig.load(ctx).copy(a7Power = powerDBm, a7Band = bandIndex)
        DeviceConfig.save(ctx, cfg)
        client.apply(cfg)
        // When not connected, the settings are only saved and applied to the client.
        if (isConnected) client.pushSettings()
    }

    override suspend fun inventory(expected: Int, onProgress: (Int) -> Unit): Int {
        if (!isConnected) return 0
        // Clears earlier reads so the count covers this run only.
        client.clearReads()
        client.startInventory()
        // The loop stops after 60 s overall, or 6 s with no new tag once one was seen.
        val maxWait = 60_000L; val settle = 6_000L
        val start = System.currentTimeMillis()
        var lastCount = 0
        var lastChange = start
        delay(250)
        while (isConnected) {
            val n = client.uniqueEPCs.size
            if (n != lastCount) { lastCount = n; lastChange = System.currentTimeMillis(); onProgress(n) }
            // An expected count of 0 or less acts as 1, so expected=0 stops at the first tag.
            if (n >= maxOf(1, expected)) break
            // This rule needs n > 0, so with no tags in range the loop runs the full 60 s.
            if (n > 0 && System.currentTimeMillis() - lastChange > settle) break
            if (System.currentTimeMillis() - start > maxWait) break
            delay(250)
        }
        // Also reached when the connection drops mid-loop; the result is then the reads gathered
        // so far.
        client.stopInventory()
        return client.uniqueEPCs.size
    }
}
