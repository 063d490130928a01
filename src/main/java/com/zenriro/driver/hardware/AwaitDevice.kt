package com.zenriro.driver.hardware

import com.peripheral.ble.BleDevice
import kotlinx.coroutines.CompletableDeferred

// Bulunan cihazı bekle.
suspend fun A7Client.awaitDevice(found: CompletableDeferred<BleDevice>): BleDevice = found.await()
