/*
 * Finishes BLE setup once services are discovered: it finds the A7.BLE_SERVICE service ignoring
 * case, turns on notify and completes the deferred that a waiter awaits.
 */
package com.zenriro.driver.hardware

import com.peripheral.ble.BleDevice
import com.peripheral.ble.BleServiceCallback
import com.peripheral.ble.BluetoothPeripheral
import kotlinx.coroutines.CompletableDeferred

// BleServiceCallback — servis keşfedilince FFF0 karakteristiğini bul, notify'ı aç.
internal class ServiceDiscoveryCallback(
    private val dev: BleDevice,
    private val found: CompletableDeferred<BleDevice>,
) : BleServiceCallback {
    override fun onServicesDiscovered(pp: BluetoothPeripheral) {
        val svc = pp.services.firstOrNull { it.uuid.toString().equals(A7.BLE_SERVICE, true) }
        // With no matching service the lookup is skipped, but notify and completion still happen.
        if (svc != null) dev.findCharacteristic(svc)
        dev.setNotify(true)
        // The guard keeps the first completion if discovery fires again.
        if (!found.isCompleted) found.complete(dev)
    }
}
