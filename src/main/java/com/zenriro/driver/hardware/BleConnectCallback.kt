/*
 * Turns BLE connect events into a deferred boolean for the waiting opener. When the link drops, it
 * marks a connected client as failed.
 */
package com.zenriro.driver.hardware

import com.gg.reader.api.dal.communication.BleClientCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

internal class BleConnectCallback(
    private val ready: CompletableDeferred<Boolean>,
    private val client: A7Client,
) : BleClientCallback.OnBlueConnectCallBack {
    override fun onConnectSuccess() { ready.complete(true) }
    override fun onConnectFailure() { ready.complete(false) }
    override fun onDisconnect() {
        // A drop before success or failure still resolves the waiter with false, so it does not
        // hang.
        if (!ready.isCompleted) ready.complete(false)
        client.scope.launch {
            // Only a live connection becomes Failed; other states stay as they are.
            if (client.state is A7Client.State.Connected) {
                client.state = A7Client.State.Failed("Okuyucuyla bağlantı koptu")
                client.pushLog("BLE bağlantısı koptu")
            }
        }
    }
}
