// STAND-IN, not the real peripheral BLE central library (com.peripheral.ble): a scan finds the one
// simulated GEE-A7 reader (GClient.bleName / GClient.bleAddress), whose FFF0 service is found once
// GClient opens it. Only the members the app calls.
package com.peripheral.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import com.gg.reader.api.dal.GClient
import java.util.UUID

interface BleServiceCallback {
    fun onServicesDiscovered(peripheral: BluetoothPeripheral)
}

open class BluetoothCentralManagerCallback {
    open fun onDiscoveredPeripheral(peripheral: BluetoothPeripheral, scanResult: ScanResult) {}
}

class BluetoothPeripheral(val address: String, val name: String?) {
    /** Filled by service discovery. */
    var services: List<BluetoothGattService> = emptyList()
        internal set
}

class BluetoothCentralManager(
    private val context: Context,
    private val callback: BluetoothCentralManagerCallback,
    internal val handler: Handler,
) {
    private val found = Runnable {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return@Runnable
        val device = adapter.getRemoteDevice(GClient.bleAddress)
        @Suppress("DEPRECATION")
        val result = ScanResult(device, null, -60, System.nanoTime())
        callback.onDiscoveredPeripheral(BluetoothPeripheral(GClient.bleAddress, GClient.bleName), result)
    }

    fun scanForPeripherals() { handler.removeCallbacks(found); handler.post(found) }
    fun stopScan() { handler.removeCallbacks(found) }
    fun close() = stopScan()
}

class BleDevice(private val central: BluetoothCentralManager, val peripheral: BluetoothPeripheral) {
    private var serviceCallback: BleServiceCallback? = null
    internal var characteristicService: BluetoothGattService? = null
    internal var notifyOn = false

    fun setServiceCallback(cb: BleServiceCallback) { serviceCallback = cb }
    fun findCharacteristic(service: BluetoothGattService) { characteristicService = service }
    fun setNotify(on: Boolean) { notifyOn = on }

    /** Called by GClient once the link is open: discovers the reader's FFF0 service. */
    internal fun connected() {
        central.handler.post {
            peripheral.services = listOf(BluetoothGattService(FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY))
            serviceCallback?.onServicesDiscovered(peripheral)
        }
    }

    companion object {
        private val FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    }
}
