// STAND-IN, not the real GG reader SDK (com.gg.reader.api.protocol.gx): the command messages the app
// sends through GClient.sendSynMsg. GClient (the simulated reader) answers them by setting rtCode.
// Only the members the app calls.
package com.gg.reader.api.protocol.gx

import java.util.Hashtable

/** Base of every command; rtCode 0 = done, -1 = no answer (not connected), other = refused. */
open class Message {
    var rtCode: Int = -1
    var rtMsg: String? = null
    /** Raw reply payload (reader information command). */
    var dataBytes: ByteArray? = null
    internal var command: String? = null

    // Not public in the SDK either; the app reaches it by reflection.
    @Suppress("unused", "FunctionName", "UNUSED_PARAMETER")
    private fun init_GetReaderInformation(mask: Int) { command = "GetReaderInformation" }
}

object EnumG {
    const val AntennaNo_1 = 1L
    const val InventoryMode_Single = 0
    const val InventoryMode_Inventory = 1
}

class MsgBaseStop : Message()

class MsgBaseGetPower : Message() {
    var dicPower: Hashtable<Int, Int> = Hashtable()
}

class MsgBaseSetPower : Message() {
    var dicPower: Hashtable<Int, Int> = Hashtable()
    var powerDownSave: Int = 0
}

class MsgBaseSetFreqRange : Message() {
    internal var rangeIndex = 0
    internal var downSave = 0
    fun setFreqRangeIndex(i: Int) { rangeIndex = i }
    fun setPowerDownSave(v: Int) { downSave = v }
}

class MsgBaseSetBaseband : Message() {
    internal var speed = 0
    internal var q = 4
    internal var sessionNo = 1
    internal var flag = 0
    fun setBaseSpeed(v: Int) { speed = v }
    fun setqValue(v: Int) { q = v }
    fun setSession(v: Int) { sessionNo = v }
    fun setInventoryFlag(v: Int) { flag = v }
}

class MsgBaseSetTagLog : Message() {
    internal var repeatMs = 0
    internal var rssiThreshold = 0
    fun setRepeatedTime(ms: Int) { repeatMs = ms }
    fun setRssiTV(v: Int) { rssiThreshold = v }
}

class ParamEpcReadTid {
    var mode: Int = 0
    var len: Int = 6
}

class ParamEpcFilter {
    var area: Int = 1
    var bitStart: Int = 32
    var hexData: String? = null
    var bitLength: Int = 0
}

class MsgBaseInventoryEpc : Message() {
    var antennaEnable: Long = 0L
    var inventoryMode: Int = EnumG.InventoryMode_Inventory
    var readTid: ParamEpcReadTid? = null
}

class MsgBaseWriteEpc : Message() {
    var antennaEnable: Long = 0L
    var area: Int = 1
    var start: Int = 2
    var hexWriteData: String? = null
    var hexPassword: String? = null
    var filter: ParamEpcFilter? = null
    var stayCarrierWave: Int = 0
}

class MsgAppGetReaderInfo : Message() {
    var readerSerialNumber: String? = null
    var appVersions: String? = null
    var systemVersions: String? = null
}

/** One tag read reported by an inventory (result 0 = good read). */
class LogBaseEpcInfo(
    var epc: String?,
    var tid: String?,
    var antId: Int,
    var rssi: Int,
    var result: Int = 0,
)

/** Result of one tag operation (result 0 = done). */
class LogBaseOperate(var result: Int)

/** Tag-access report (write): the tag's EPC and the result of each operation. */
class LogBaseAccessInfo(var epc: String?, var operateList: List<LogBaseOperate>)
