// STAND-IN, not the real GG reader SDK (com.gg.reader.api.dal.GClient): plays one GEE-A7 UHF reader.
// It opens over BLE, classic Bluetooth or TCP when given the reader's address, answers the commands
// the app sends (setting each message's rtCode), and an inventory reports the tags in its field
// through onTagEpcLog. The field is GClient.field, a list of EPCs (hex) that a run or a test sets;
// a write rewrites a tag in it and reports through onAccessLog. Only the members the app calls.
package com.gg.reader.api.dal

import android.hardware.usb.UsbDevice
import com.gg.reader.api.dal.communication.BleBluetoothClient
import com.gg.reader.api.dal.communication.BluetoothClient
import com.gg.reader.api.protocol.gx.EnumG
import com.gg.reader.api.protocol.gx.LogBaseAccessInfo
import com.gg.reader.api.protocol.gx.LogBaseEpcInfo
import com.gg.reader.api.protocol.gx.LogBaseOperate
import com.gg.reader.api.protocol.gx.Message
import com.gg.reader.api.protocol.gx.MsgAppGetReaderInfo
import com.gg.reader.api.protocol.gx.MsgBaseGetPower
import com.gg.reader.api.protocol.gx.MsgBaseInventoryEpc
import com.gg.reader.api.protocol.gx.MsgBaseSetBaseband
import com.gg.reader.api.protocol.gx.MsgBaseSetFreqRange
import com.gg.reader.api.protocol.gx.MsgBaseSetPower
import com.gg.reader.api.protocol.gx.MsgBaseSetTagLog
import com.gg.reader.api.protocol.gx.MsgBaseStop
import com.gg.reader.api.protocol.gx.MsgBaseWriteEpc
import com.peripheral.ble.BleDevice
import java.util.Collections
import java.util.Hashtable

class GClient {
    var onTagEpcLog: HandlerTagEpcLog? = null
    var onDisconnected: HandlerTcpDisconnected? = null
    var onAccessLog: HandlerAccessLog? = null

    /** Open link to the simulated reader (null = closed). */
    @Volatile private var link: String? = null
    @Volatile private var inventory: Thread? = null
    private var print = true
    private var heartBeat = false
    private var heartBeatTimeout = 0

    fun setPrint(on: Boolean) { print = on }
    fun setSendHeartBeat(on: Boolean) { heartBeat = on }
    fun setHeartBeatTimeout(seconds: Int) { heartBeatTimeout = seconds }

    /** "host:port"; answers only at [tcpAddress]. */
    fun openTcp(hostPort: String, timeout: Int): Boolean = open(hostPort == tcpAddress, "tcp")

    fun openBleBluetooth(address: String, timeout: Int, ble: BleBluetoothClient): Boolean {
        val ok = open(address.equals(bleAddress, ignoreCase = true), "ble")
        if (ok) ble.connectCallBack?.onConnectSuccess() else ble.connectCallBack?.onConnectFailure()
        return ok
    }

    fun openBluetooth(address: String, secure: Int, mode: Int, bt: BluetoothClient): Boolean =
        open(address.equals(bleAddress, ignoreCase = true), "spp")

    /** Link over the peripheral library's device; its services are then discovered. */
    fun openBleDevice(dev: BleDevice): Boolean {
        val ok = open(dev.peripheral.address.equals(bleAddress, ignoreCase = true), "ble-device")
        if (ok) dev.connected()
        return ok
    }

    /** No reader on a serial port or USB here. */
    fun openAndroidSerial(path: String, timeout: Int): Boolean = false
    fun openAndroidUsbHid(device: UsbDevice?): Boolean = false

    fun close(): Boolean {
        stopInventory()
        val was = link != null
        link = null
        return was
    }

    /** Answers [msg] at once: rtCode 0 = done, -1 = not connected, 1 = refused. */
    fun sendSynMsg(msg: Message, timeout: Int) {
        if (link == null || silent) { msg.rtCode = -1; msg.rtMsg = "not connected"; return }
        msg.rtCode = 0; msg.rtMsg = ""
        when (msg) {
            is MsgBaseStop -> stopInventory()
            is MsgBaseGetPower -> msg.dicPower = Hashtable<Int, Int>().apply { put(1, power) }
            is MsgBaseSetPower -> {
                val p = msg.dicPower[1]
                if (p == null || p !in 0..maxPower) refuse(msg, "power out of range")
                else { power = p; powerDownSave = msg.powerDownSave }
            }
            is MsgBaseSetFreqRange -> if (msg.rangeIndex !in 0..8) refuse(msg, "band") else band = msg.rangeIndex
            is MsgBaseSetBaseband ->
                if (msg.q !in 0..15 || msg.sessionNo !in 0..3 || msg.flag !in 0..2) refuse(msg, "baseband")
                else { baseSpeed = msg.speed; qValue = msg.q; session = msg.sessionNo; inventoryFlag = msg.flag }
            is MsgBaseSetTagLog -> { repeatedTime = msg.repeatMs; rssiTV = msg.rssiThreshold }
            is MsgBaseInventoryEpc ->
                if ((msg.antennaEnable and EnumG.AntennaNo_1) == 0L) refuse(msg, "antenna") else startInventory(msg)
            is MsgBaseWriteEpc -> writeEpc(msg)
            is MsgAppGetReaderInfo -> {
                msg.readerSerialNumber = SERIAL; msg.appVersions = "1.0.0"; msg.systemVersions = "2.0.0"
            }
            else ->
                if (msg.command == "GetReaderInformation") {
                    // 4-byte header, PN 16, ESN 12, HV 4, SV 4 (ASCII)
                    msg.dataBytes = ("0000" + "GEE-A7".padEnd(16) + SERIAL.padEnd(12) + "V1.0" + "V2.0")
                        .toByteArray(Charsets.US_ASCII)
                } else refuse(msg, "unknown command")
        }
    }

    private fun open(ok: Boolean, how: String): Boolean {
        if (ok) link = how
        return ok
    }

    private fun refuse(msg: Message, why: String) { msg.rtCode = 1; msg.rtMsg = why }

    /** Single mode reads the field once; inventory mode repeats every 200 ms until MsgBaseStop. */
    private fun startInventory(m: MsgBaseInventoryEpc) {
        stopInventory()
        val single = m.inventoryMode == EnumG.InventoryMode_Single
        val withTid = m.readTid != null
        val t = Thread {
            // A tag is reported again only after the tag-log repeat time.
            val seen = HashMap<String, Long>()
            try {
                do {
                    val now = System.currentTimeMillis()
                    for (epc in synchronized(field) { field.toList() }) {
                        val last = seen[epc]
                        if (last != null && now - last < repeatedTime) continue
                        seen[epc] = now
                        val tid = if (withTid) "E2801160" + epc.padStart(16, '0').takeLast(16) else null
                        onTagEpcLog?.log(bleName, LogBaseEpcInfo(epc, tid, 1, RSSI))
                    }
                    if (!single) Thread.sleep(200)
                } while (!single && inventory === Thread.currentThread())
            } catch (_: InterruptedException) {
            }
        }
        t.isDaemon = true
        inventory = t
        t.start()
    }

    private fun stopInventory() {
        val t = inventory ?: return
        inventory = null
        t.interrupt()
        if (t !== Thread.currentThread()) t.join(1000)
    }

    /** Rewrites the tag the filter names (or the first tag) with the new EPC. */
    private fun writeEpc(m: MsgBaseWriteEpc) {
        val data = m.hexWriteData.orEmpty().replace(" ", "").uppercase()
        val want = m.filter?.hexData?.replace(" ", "")?.uppercase()
        if (m.area != 1 || m.start != 2 || data.isEmpty()) { refuse(m, "parameter"); return }
        val i = synchronized(field) {
            val at = field.indexOfFirst { want.isNullOrEmpty() || it.equals(want, ignoreCase = true) }
            if (at >= 0) field[at] = data
            at
        }
        if (i < 0) { refuse(m, "no tag"); return }
        onAccessLog?.log(bleName, LogBaseAccessInfo(data, listOf(LogBaseOperate(0))))
    }

    companion object {
        /** EPCs (hex) of the tags in the reader's field; a run or a test sets them. */
        @JvmField val field: MutableList<String> = Collections.synchronizedList(mutableListOf())

        /** The simulated reader's BLE name and address (a BLE scan finds it). */
        var bleName = "NA7-SIM01"
        var bleAddress = "DC:0D:30:A7:00:01"
        /** Where it answers over TCP (the app's default host and port). */
        var tcpAddress = "192.168.1.168:8160"
        /** A silent reader: its link opens but it answers no command (-1, as with no link). */
        var silent = false
        /** Highest power (dBm) it accepts; a higher MsgBaseSetPower is refused. */
        var maxPower = 33

        // State set by the setting messages.
        var power = 30
        var powerDownSave = 0
        var band = 0
        var baseSpeed = 0
        var qValue = 4
        var session = 1
        var inventoryFlag = 0
        var repeatedTime = 0
        var rssiTV = 0

        private const val SERIAL = "A7SIM0000001"
        private const val RSSI = 60
    }
}
