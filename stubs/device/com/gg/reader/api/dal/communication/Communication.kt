// STAND-IN, not the real GG reader SDK (com.gg.reader.api.dal.communication): the phone-side BLE and
// classic Bluetooth links. The phone has BLE and it is on; a BLE scan finds the one simulated reader
// (GClient.bleName / GClient.bleAddress). Only the members the app calls.
package com.gg.reader.api.dal.communication

import android.content.Context
import com.gg.reader.api.dal.GClient

/** A device seen by a BLE scan. */
class BleScanDevice(val name: String?, val address: String?)

interface BleClientCallback {
    fun interface OnBlueScanCallBack {
        fun onBlueScan(dev: BleScanDevice)
    }

    interface OnBlueConnectCallBack {
        fun onConnectSuccess()
        fun onConnectFailure()
        fun onDisconnect() {}
    }
}

class BleBluetoothClient(ctx: Context) {
    var scanCallBack: BleClientCallback.OnBlueScanCallBack? = null
    var connectCallBack: BleClientCallback.OnBlueConnectCallBack? = null
    @Volatile private var scan: Thread? = null
    internal var mtuSize = 23
    internal var txNotify = false

    fun isSupportBle(ctx: Context): Boolean = true
    fun isBleEnable(ctx: Context): Boolean = true

    /** Reports the simulated reader about 200 ms after the scan starts; the scan ends after [periodMs]. */
    fun scanBluetooth(start: Boolean, periodMs: Int) {
        stopScanBluetooth()
        if (!start) return
        val t = Thread {
            try {
                Thread.sleep(200)
                if (scan === Thread.currentThread()) scanCallBack?.onBlueScan(BleScanDevice(GClient.bleName, GClient.bleAddress))
                Thread.sleep((periodMs - 200L).coerceAtLeast(0))
            } catch (_: InterruptedException) {
            }
        }
        t.isDaemon = true
        scan = t
        t.start()
    }

    fun stopScanBluetooth() {
        scan?.interrupt()
        scan = null
    }

    fun enableTxNotification() { txNotify = true }
    fun setMtu(mtu: Int) { mtuSize = mtu }
}

/** Classic Bluetooth (SPP) link. */
class BluetoothClient
