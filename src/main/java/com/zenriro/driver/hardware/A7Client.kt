/*
 * Connects to a portable UHF reader and exposes its connection, read, write and settings status as
 * Compose-observable state for the UI. connect() builds a GClient and installs its callbacks, then
 * opens a link: for BLE it tries the SDK BLE client, then the vendor central manager, then classic
 * Bluetooth; otherwise it opens TCP. It then checks that the reader answers a power query and
 * pushes the stored settings. Tag reads arrive through the EPC log callback and update lastEPC,
 * uniqueEPCs, recent and the onRead hook on the scope. findTagInField wraps onRead for a moment to
 * catch the first EPC, and writeEPC builds on it. connect, pushSettings and writeEPC use the
 * fields that apply(cfg) fills.
 */
package com.zenriro.driver.hardware

import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.gg.reader.api.dal.GClient
import com.gg.reader.api.dal.HandlerAccessLog
import com.gg.reader.api.dal.HandlerTagEpcLog
import com.gg.reader.api.dal.HandlerTcpDisconnected
import com.gg.reader.api.dal.communication.BleBluetoothClient
import com.gg.reader.api.dal.communication.BleClientCallback
import com.gg.reader.api.dal.communication.BluetoothClient
import com.gg.reader.api.protocol.gx.EnumG
import com.gg.reader.api.protocol.gx.Message
import com.gg.reader.api.protocol.gx.MsgBaseGetPower
import com.gg.reader.api.protocol.gx.MsgBaseInventoryEpc
import com.gg.reader.api.protocol.gx.MsgBaseSetBaseband
import com.gg.reader.api.protocol.gx.MsgBaseSetFreqRange
import com.gg.reader.api.protocol.gx.MsgBaseSetPower
import com.gg.reader.api.protocol.gx.MsgBaseSetTagLog
import com.gg.reader.api.protocol.gx.MsgBaseStop
import com.gg.reader.api.protocol.gx.MsgBaseWriteEpc
import com.gg.reader.api.protocol.gx.ParamEpcFilter
import com.zenriro.driver.app.DeviceConfig
import com.peripheral.ble.BleDevice
import com.peripheral.ble.BleServiceCallback
import com.peripheral.ble.BluetoothCentralManager
import com.peripheral.ble.BluetoothCentralManagerCallback
import com.peripheral.ble.BluetoothPeripheral
import java.util.Hashtable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * GEE-A7 portable UHF reader client over the GG `GClient` SDK.
 *
 * Reads arrive through the tag-EPC log callback; writes first look for the
 * tag in the field (see [writeEPC]).
 */
class A7Client(internal val scope: CoroutineScope) {

    /**
     * Connection lifecycle; label gives a fixed display text for each case, and Failed carries the
     * message shown to the user.
     */
    sealed interface State {
        data object Disconnected : State
        data object Connecting : State
        data object Connected : State
        data class Failed(val message: String) : State

        val label: String
            get() = when (this) {
                is Disconnected -> "BAĞLI DEĞİL"
                is Connecting -> "BAĞLANIYOR"
                is Connected -> "BAĞLI"
                is Failed -> "HATA"
            }
    }

    /**
     * connect() and autoConnectIfConfigured() treat Connecting and Connected as "already busy" and
     * return early, so only one connect sequence runs at a time.
     */
    var state by mutableStateOf<State>(State.Disconnected)
        internal set
    var lastError by mutableStateOf("")
        internal set
    var readerInfo by mutableStateOf("")
        private set
    var writeState by mutableStateOf("")
        internal set
    var lastEPC by mutableStateOf("")
        internal set
    /**
     * Counts every accepted read, duplicates included, while uniqueEPCs only grows when a new hex
     * EPC appears.
     */
    var totalReads by mutableStateOf(0)
        internal set

    /** Deduped EPCs (hex) seen this session. */
    val uniqueEPCs = mutableStateListOf<String>()
    /** Tag reads, newest first. */
    val recent = mutableStateListOf<A7TagRead>()
    /** Activity log (newest first). */
    val log = mutableStateListOf<String>()

    /**
     * Link target, written only by apply(); bleAddress is also written by select().
     */
    var conn = A7Conn.BLE
        private set
    var host = A7.DEFAULT_HOST
        private set
    var port = A7.DEFAULT_PORT
        private set
    var serialPath = A7.DEFAULT_SERIAL
        private set
    var bleAddress = ""
        internal set
    val found = mutableStateListOf<A7Device>()
    /**
     * Captured by startScan() or autoConnectIfConfigured(). openVendorBle() and openNation()
     * return early without it, so a connect before either call can use only the GClient BLE,
     * classic and TCP paths.
     */
    private var appContext: Context? = null
    /**
     * Created lazily in startScan(); openBle() returns false while it is null, so the SDK BLE path
     * needs a scan first.
     */
    private var ble: BleBluetoothClient? = null
    /**
     * Set only after a link opened; reset to null on a failed probe, on disconnect() and on a
     * reader-side drop. Most commands return early while it is null.
     */
    internal var client: GClient? = null

    /**
     * Assigned only when its connect succeeds; writeEPC reads its linkUp flag.
     */
    private var nation: NationBleClient? = null

    // Vendor BLE path (BluetoothCentralManager + BleDevice).
    private var vendorCentral: BluetoothCentralManager? = null
    /**
     * Kept while the vendor link is open; closeSideLinks() clears it.
     */
    private var vendorDevice: BleDevice? = null

    // pending write completes with the A7 result code when the access
    // callback fires
    private var writeResult: CompletableDeferred<Pair<Int, String>>? = null
    /**
     * Holds the written EPC only during the verification read in writeEPC.
     */
    internal var verifyTarget: String? = null
    var inventoryRunning by mutableStateOf(false)
        internal set

    /**
     * External hook called on the scope for each read; findTagInField puts a wrapper in front of
     * it and restores it afterwards.
     */
    var onRead: ((A7TagRead) -> Unit)? = null

    // ---- parameters (mirror config) ----
    var power = 30; private set
    var powerSave = true; private set
    var bandIndex = 2; private set
    var session = 1; private set
    var qValue = 4; private set
    var inventoryFlag = 2
        private set
    var baseSpeed = 0x00
        private set
    var dedupeMs = 1000; private set
    var rssiMin = 0; private set
    var readTid = false
        private set
    var writeVerify = true; private set
    var heartbeat = 30
        private set

    /**
     * "—" means no channel has claimed the link yet. openNation() runs only while it is still "—",
     * so a vendor or classic link, which set their own label, never gets a Nation channel.
     * closeSideLinks() resets it.
     */
    var transport by mutableStateOf("—"); private set
    var scanning by mutableStateOf(false)
        private set
    var autoConnectName = ""
        private set
    var autoConnect = true
        private set
    /**
     * Set by pushSettings() from the first power step that returned code 0.
     */
    var maxPower by mutableStateOf(0); private set      // highest power the reader accepted (0 = unknown)
    var settingsReport by mutableStateOf(""); private set

    /**
     * Copies config without range checks; an unknown a7Conn ordinal falls back to BLE, e.g.
     * ordinal 9 with fewer entries gives BLE. The live reader is not changed until pushSettings()
     * runs.
     */
    fun apply(cfg: DeviceConfig) {
        conn = A7Conn.entries.getOrElse(cfg.a7Conn) { A7Conn.BLE }
        host = cfg.a7Host
        port = cfg.a7Port
        serialPath = cfg.a7Serial
        bleAddress = cfg.a7BleAddress
        power = cfg.a7Power; powerSave = cfg.a7PowerSave; bandIndex = cfg.a7Band
        session = cfg.a7Session; qValue = cfg.a7QValue; inventoryFlag = cfg.a7InventoryFlag
        baseSpeed = cfg.a7BaseSpeed
        dedupeMs = cfg.a7DedupeMs; rssiMin = cfg.a7RssiMin
        readTid = cfg.a7ReadTid; writeVerify = cfg.a7WriteVerify; heartbeat = cfg.a7Heartbeat
        autoConnectName = cfg.a7AutoConnectName
        autoConnect = cfg.a7AutoConnect
    }

    /**
     * Below Android 12 (API S) there are no runtime Bluetooth permissions, so this returns true;
     * from S on, both CONNECT and SCAN must be granted.
     */
    private fun bleGranted(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return listOf(
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.BLUETOOTH_SCAN
        ).all { ContextCompat.checkSelfPermission(ctx, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }
    }

    /** Connects on launch when auto-connect is on and a target is configured;
     *  skipped (with a log line) while Bluetooth permission is missing. */
    fun autoConnectIfConfigured(ctx: Context) {
        // Also stops a launch-time connect from starting a second sequence on top of a manual one.
        if (!autoConnect || state is State.Connected || state is State.Connecting) return
        // A BLE link has no target without a saved address; TCP goes ahead whatever host is
        // stored.
        if (conn == A7Conn.BLE && bleAddress.isBlank()) return    // nothing chosen
        appContext = ctx.applicationContext
        if (conn == A7Conn.BLE && !bleGranted(ctx)) {
            pushLog("otomatik bağlanma atlandı · Bluetooth izni yok")
            return
        }
        // The log shows the configured name, or the raw address when the name is blank.
        pushLog("otomatik bağlanma · " + if (conn == A7Conn.BLE) autoConnectName.ifBlank { bleAddress } else "$host:$port")
        connect()
    }

    /** A short, user-friendly name for the currently targeted device. */
    val deviceLabel: String
        get() = when {
            // Order: not connected, then host:port for non-BLE links, then for BLE the scanned
            // name, the auto-connect name, the address, and finally the bare model text.
            state !is State.Connected -> "bağlı değil"
            conn != A7Conn.BLE -> "GEE-A7 · $host:$port"
            else -> found.firstOrNull { it.address == bleAddress }?.name
                ?.takeIf { it.isNotBlank() }
                ?: autoConnectName.takeIf { it.isNotEmpty() }
                ?: bleAddress.takeIf { it.isNotEmpty() }?.let { "GEE-A7 · $it" }
                ?: "GEE-A7"
        }
    val supported: Boolean
        get() = true

    // ---- BLE scan ----

    fun startScan(ctx: Context) {
        // Stash the app context — needed later to open the vendor BLE and
        // Nation channels; connect() runs in a coroutine that can't see the
        // caller's context.
        appContext = ctx.applicationContext
        // The context is stored before this check, so a repeated call while scanning still
        // refreshes it.
        if (scanning) return
        found.clear()
        // Reuses an existing client; if the constructor throws, the result is null and the state
        // becomes Failed.
        val b = ble ?: runCatching { BleBluetoothClient(ctx) }.getOrNull().also { ble = it }
        if (b == null) { state = State.Failed("Bluetooth istemcisi açılamadı"); return }
        if (!b.isSupportBle(ctx)) { state = State.Failed("Cihaz BLE desteklemiyor"); return }
        if (!b.isBleEnable(ctx)) { state = State.Failed("Bluetooth kapalı — açın"); return }
        // Name and address reads are wrapped in runCatching because they may throw. Devices
        // without an address are dropped, and the list update is posted to the scope rather than
        // done on the callback thread.
        b.scanCallBack = BleClientCallback.OnBlueScanCallBack { dev ->
            val name = runCatching { dev.name }.getOrNull().orEmpty()
            val addr = runCatching { dev.address }.getOrNull().orEmpty()
            if (addr.isNotEmpty()) scope.launch { onDeviceFound(name, addr) }
        }
        scanning = true
        pushLog("tarama başladı")
        // Starts a timed scan (true, 12_000); if it throws, the flag is reset so a later startScan
        // can try again.
        try { b.scanBluetooth(true, 12_000) } catch (t: Throwable) {
            scanning = false; state = State.Failed("Tarama başlatılamadı: ${t.message}")
        }
    }

    /**
     * No-op unless a scan is flagged as running.
     */
    fun stopScan() {
        if (!scanning) return
        scanning = false
        runCatching { ble?.stopScanBluetooth() }
        pushLog("tarama durdu")
    }

    /**
     * Persists the address with load, copy and save, so other stored config fields keep their
     * values; nothing is saved while appContext is still null.
     */
    fun select(dev: A7Device) {
        bleAddress = dev.address
        pushLog("seçildi: ${dev.name} · ${dev.address}")
        // Seçilen adres kaydedilir; sonraki bağlanmada tarama yapılmaz.
        appContext?.let { DeviceConfig.save(it, DeviceConfig.load(it).copy(a7BleAddress = dev.address)) }
    }

    /**
     * Newest first, capped at 30 entries by dropping the oldest; each line is also written to
     * logcat under tag "A7".
     */
    internal fun pushLog(message: String) {
        log.add(0, message)
        if (log.size > 30) log.removeAt(log.lastIndex)
        Log.i("A7", message)
    }

    // ---- connect ----

    private suspend fun openBle(c: GClient): Boolean {
        // Needs the BleBluetoothClient created by startScan().
        val b = ble ?: return false
        // The scan is stopped before connecting, with a 200 ms pause before the open call.
        if (scanning) {
            runCatching { b.stopScanBluetooth() }
            scanning = false
            delay(200)
        }
        // Completed only by the success callback; a failure is left to run into the timeout below.
        val connected = CompletableDeferred<Unit>()
        b.connectCallBack = object : BleClientCallback.OnBlueConnectCallBack {
            override fun onConnectSuccess() {
                connected.complete(Unit)
            }

            override fun onConnectFailure() {
                // the wait below runs into its timeout
            }
        }
        // An exception message goes into lastError, so connect() can show it in its Failed state;
        // an exception counts as not opened.
        val opened = runCatching { c.openBleBluetooth(bleAddress, A7.OPEN_TIMEOUT, b) }
            .getOrElse { lastError = it.message ?: ""; false }
        if (!opened) return false
        // The result of this wait is ignored: once open returned true, the method goes on and
        // returns true whether or not the callback came within BLE_READY_TIMEOUT.
        withTimeoutOrNull(A7.BLE_READY_TIMEOUT) { connected.await() }
        // Notifications are turned on only after the link is open; a failure here is only logged.
        runCatching { b.enableTxNotification() }.onFailure { pushLog("bildirim açılamadı: ${it.message}") }
        runCatching { b.setMtu(A7.BLE_MTU) }
        // Short settle time before the probe commands that follow.
        delay(300)
        return true
    }

    /**
     * Classic Bluetooth needs the same saved address as BLE.
     */
    private suspend fun openClassic(c: GClient): Boolean {
        if (bleAddress.isEmpty()) return false
        if (scanning) { stopScan(); delay(250) }
        return withContext(Dispatchers.IO) {
            // One BluetoothClient serves both attempts; || short-circuits, so mode 1 is tried only
            // when mode 0 returns false or throws.
            val bt = BluetoothClient()
            // first try channel mode 0, then mode 1
            val ok = runCatching { c.openBluetooth(bleAddress, 0, 0, bt) }.getOrDefault(false) ||
                runCatching { c.openBluetooth(bleAddress, 0, 1, bt) }.getOrDefault(false)
            pushLog(if (ok) "klasik bluetooth (SPP) açıldı" else "klasik bluetooth açılamadı")
            // Setting transport here keeps connect() from calling openNation().
            if (ok) transport = "Klasik BT (SPP)"
            ok
        }
    }

    fun connect() {
        // Ignores repeated taps while a link is being opened or is already up.
        if (state is State.Connecting || state is State.Connected) return
        state = State.Connecting
        lastError = ""
        scope.launch {
            // Each attempt gets a fresh GClient; callbacks are installed before opening so early
            // events are already handled.
            val c = GClient()
            installCallbacks(c)
            val opened = withContext(Dispatchers.IO) {
                val ok = if (conn == A7Conn.BLE) {
                    // Each path runs only if the one before returned false. For example, with no
                    // prior scan ble is null, openBle fails, and the vendor path is tried (it
                    // needs appContext) before classic.
                    openBle(c) || openVendorBle(c) || openClassic(c)
                } else {
                    // TCP opens "host:port" with a 3000 ms timeout; an exception counts as not
                    // opened.
                    runCatching { c.openTcp("$host:$port", 3000) }.getOrDefault(false)
                }
                // Reached only when nothing has set transport, i.e. after the SDK BLE or TCP path;
                // for TCP openNation just labels the transport "GG SDK".
                if (ok && transport == "—") openNation()
                ok
            }
            if (!opened) {
                // The GClient and any side links are closed; the message comes from lastError, or
                // a generic text with the link type.
                runCatching { c.close() }; closeSideLinks()
                state = State.Failed(lastError.ifEmpty { "GEE-A7 · taşınabilir UHF açılamadı (${conn.name.lowercase()})" })
                pushLog("bağlantı hatası: ${(state as State.Failed).message}"); return@launch
            }
            // Published before the probe, so client is non-null while state is still Connecting.
            client = c

            // Make sure the reader actually answers before reporting "bağlı".
            val alive = probeAlive(c)
            if (!alive) {
                // The client is dropped so later commands see no client and return early; the
                // Nation and vendor links opened with it are closed too.
                runCatching { c.close() }; client = null
                closeSideLinks()
                state = State.Failed(
                    "Bağlantı açıldı ama okuyucu yanıt vermiyor — cihazı açın, menzile alın ve yeniden bağlanın")
                pushLog("bağlantı doğrulanamadı: komuta yanıt yok"); return@launch
            }
            // A missing info reply only changes readerInfo; the state still becomes Connected.
            val info = probeInfo(c)
            readerInfo = info ?: "künye okunamadı"
            state = State.Connected
            pushLog("bağlandı · ${conn.name.lowercase()} · $readerInfo")
            // Settings are sent only after the state is Connected, and pushSettings reads client,
            // which is now set.
            pushSettings()
        }
    }

    private suspend fun openNation() {
        // Non-BLE or address-less links get no Nation channel and are labelled "GG SDK".
        if (conn != A7Conn.BLE || bleAddress.isEmpty()) { transport = "GG SDK"; return }
        // Without a stored context transport stays "—".
        val ctx = appContext ?: return
        val n = NationBleClient(ctx)
        n.onLog = { pushLog(it) }
        // Reads from the Nation channel go to recordTag on the scope, outside the GClient EPC
        // callback.
        n.onTag = { read -> scope.launch { recordTag(read) } }
        // On success the client is kept and labels the transport; on failure it is disconnected
        // and the SDK link is used alone.
        if (n.connect(bleAddress)) { nation = n; transport = "Nation (NUS)"; pushLog("nation kanalı açıldı · yazma buradan yapılacak") }
        else { n.disconnect(); transport = "GG SDK"; pushLog("nation kanalı açılamadı; GG SDK ile devam") }
    }

    /**
     * Scans with a new central manager for the saved address, wraps the match in a BleDevice,
     * hands it to the GClient and waits for service discovery. It returns true only if discovery
     * completes within 15 s.
     */
    internal suspend fun openVendorBle(c: GClient): Boolean {
        val ctx = appContext ?: return false
        if (bleAddress.isEmpty()) return false
        // The device scan is stopped and given 250 ms before the manager starts its own scan.
        if (scanning) { stopScan(); delay(250) }   // stop device scan first
        // Completed only when service discovery finishes on the matching peripheral.
        val deferred = CompletableDeferred<BleDevice>()
        // Manager callbacks are delivered on the main looper through this handler.
        val main = Handler(Looper.getMainLooper())
        val cb = object : BluetoothCentralManagerCallback() {
            override fun onDiscoveredPeripheral(peripheral: BluetoothPeripheral, scanResult: ScanResult) {
                // Address match ignores case; every other peripheral is skipped.
                if (!peripheral.address.equals(bleAddress, ignoreCase = true)) return
                // Reads the field assigned right after the manager is built, before scanning
                // starts.
                val central = vendorCentral ?: return
                runCatching { central.stopScan() }
                val dev = BleDevice(central, peripheral)
                dev.setServiceCallback(object : BleServiceCallback {
                    override fun onServicesDiscovered(servicePeripheral: BluetoothPeripheral) {
                        deferred.complete(dev)
                    }
                })
                vendorDevice = dev
                // The GClient is bound to the device on discovery, before its services are known.
                c.openBleDevice(dev)
            }
        }
        // A new manager each try: an old one keeps its own callback, deferred and GClient.
        runCatching { vendorCentral?.close() }
        // Any earlier manager is closed first, and this one becomes vendorCentral.
        val central = BluetoothCentralManager(ctx, cb, main)
        vendorCentral = central
        // If the scan cannot start, the failure is logged and the path reports false.
        try { central.scanForPeripherals() } catch (t: Throwable) {
            pushLog("üretici BLE taraması başlamadı: ${t.message}"); return false
        }
        // The scan is stopped after the wait whether or not the device appeared.
        val dev = withTimeoutOrNull(15_000) { deferred.await() }
        runCatching { central.stopScan() }
        return if (dev != null) {
            // Waits NOTIFY_SETTLE_MS before labelling the link as open.
            delay(A7.NOTIFY_SETTLE_MS)
            transport = "Üretici BLE (FFF0)"; pushLog("üretici BLE kanalı açıldı"); true
        } else { pushLog("üretici BLE: cihaz bulunamadı / servis keşfi olmadı"); false }
    }

    /**
     * With no client this only sets Disconnected, which also clears a Failed state. Otherwise the
     * inventory flag drops at once, and the close runs on IO before the fields reset.
     */
    fun disconnect() {
        val c = client ?: run { state = State.Disconnected; return }
        inventoryRunning = false
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { c.close() } }
            closeSideLinks()
            client = null
            state = State.Disconnected
            pushLog("bağlantı kapatıldı")
        }
    }

    /** Closes the Nation and vendor BLE links opened beside the GClient and clears the transport. */
    private fun closeSideLinks() {
        // Each field is checked for null, so this also runs when no side link was opened.
        nation?.disconnect(); nation = null
        runCatching { vendorCentral?.close() }; vendorCentral = null; vendorDevice = null
        transport = "—"
    }

    private fun installCallbacks(c: GClient) {
        // Runs on the SDK's thread. Reads with a nonzero result or an empty EPC are ignored, and
        // the EPC is normalised by removing spaces and uppercasing, e.g. "e2 00 1a" becomes
        // "E2001A". The state changes are posted to the scope.
        c.onTagEpcLog = HandlerTagEpcLog { _, info ->
            if (info.result != 0) return@HandlerTagEpcLog
            val hex = (info.epc ?: "").replace(" ", "").uppercase()
            if (hex.isEmpty()) return@HandlerTagEpcLog
            scope.launch {
                val read = A7TagRead(hex, info.tid ?: "", info.antId, info.rssi, System.currentTimeMillis())
                lastEPC = hex
                totalReads += 1
                // Linear search keeps uniqueEPCs free of duplicates in first-seen order.
                if (!uniqueEPCs.contains(hex)) uniqueEPCs.add(hex)
                recent.add(0, read)
                onRead?.invoke(read)
            }
        }
        // A reader-side drop resets the same fields as disconnect and closes the Nation and
        // vendor links, since disconnect finds no client afterwards.
        c.onDisconnected = HandlerTcpDisconnected { _ ->
            scope.launch {
                // Runs on the scope, like disconnect(), so UI state changes on one dispatcher.
                inventoryRunning = false
                closeSideLinks()
                client = null
                state = State.Disconnected
                pushLog("bağlantı kapatıldı")
            }
        }

        // Access result: log it and complete a pending write.
        c.onAccessLog = HandlerAccessLog { _, info ->
            val code = runCatching { info.operateList }.getOrNull()?.firstOrNull()?.result ?: -1
            // Same normalisation as read EPCs; the code is -1 when the operate list is missing or
            // empty.
            val epc = (runCatching { info.epc }.getOrNull() ?: "").replace(" ", "").uppercase()
            pushLog("erişim sonucu: kod $code · EPC $epc")
            // Completes only a write that is waiting and not yet done; other access results are
            // just logged.
            writeResult?.takeIf { !it.isCompleted }?.complete(code to epc)
        }
    }

    /**
     * Sends up to three power queries, each with MSG_TIMEOUT, and treats rtCode 0 as an answer.
     * For example, two misses and then a reply log two lines and return true.
     */
    private suspend fun probeAlive(c: GClient): Boolean = withContext(Dispatchers.IO) {
        repeat(3) { i ->
            val ok = runCatching {
                val r = MsgBaseGetPower(); c.sendSynMsg(r, A7.MSG_TIMEOUT); r.rtCode == 0
            }.getOrDefault(false)
            if (ok) return@withContext true
            pushLog("yoklama ${i + 1}/3 cevapsız")
        }
        false
    }

    /**
     * Builds the info request by reflection on Message's non-public initializer with mask 0x0F and
     * parses the ASCII reply at fixed offsets. A reply of 40 or more characters gives PN, ESN, HV
     * and SV; 32 to 39 gives only PN and ESN; a shorter reply is shown raw. Any exception gives
     * null, which becomes a fixed text on BLE and stays null on TCP.
     */
    private suspend fun probeInfo(c: GClient): String? = withContext(Dispatchers.IO) {
        val result = runCatching {
            val mask = 0x0F
            val msg = Message()
            val m = msg.javaClass.getDeclaredMethod("init_GetReaderInformation", Integer.TYPE)
            m.isAccessible = true
            m.invoke(msg, mask)
            c.sendSynMsg(msg, 3200)
            val d = msg.dataBytes
            if (d == null) "künye" else buildString {
                val s = String(d, Charsets.US_ASCII)
                if (s.length >= 32) append("PN:${s.substring(4, 20).trim()} ESN:${s.substring(20,32).trim()}")
                if (s.length >= 40) append(" HV:${s.substring(32,36).trim()} SV:${s.substring(36,40).trim()}")
                if (isEmpty()) append("künye (ham): $s")
            }
        }.getOrNull()
        result ?: if (conn == A7Conn.BLE) "okuyucu (komut arayüzü yok)" else null
    }

    /** Tag-access password; anything but 8 hex digits falls back to 00000000. */
    var accessPassword = "00000000"
        set(hex) {
            val clean = hex.filter { it.isDigit() || it.uppercaseChar() in 'A'..'F' }.uppercase()
            field = if (clean.length == 8) clean else "00000000"
        }

    /** Re-push power (stepping down until the reader accepts one), band,
     *  baseband and tag-log settings to the reader. */
    fun pushSettings() {
        // Does nothing without a client; all commands run sequentially on the scope, with each
        // send on IO.
        val c = client ?: return
        scope.launch {
            val notes = mutableListOf<String>()

            val want = power
            // Only steps at or below the request are tried, highest first. For example, steps 33,
            // 30, 26 with a request of 30 drop 33 and try 30 first.
            val steps = A7.POWER_STEPS.filter { it <= want }.sortedDescending()
            var set = -1
            for (p in steps) {
                val code = withContext(Dispatchers.IO) {
                    runCatching {
                        val msg = MsgBaseSetPower()
                        msg.dicPower = Hashtable<Int, Int>().apply { put(1, p) }
                        msg.powerDownSave = if (powerSave) 1 else 0
                        // An exception during a send is recorded as code -99 and the next lower
                        // step is tried.
                        c.sendSynMsg(msg, A7.MSG_TIMEOUT)
                        msg.rtCode
                    }.getOrDefault(-99)
                }
                pushLog("ayar güç $p dBm → kod $code")
                if (code == 0) { set = p; break }
            }
            // maxPower changes only on success, so a fully rejected push keeps the previous value.
            if (set > 0) {
                maxPower = set
                notes += if (set == want) "güç $set dBm ✓" else "güç $set dBm ✓ (istenen $want kabul edilmedi)"
            } else notes += "güç ✗ hiçbir kademe kabul edilmedi"

            // bandIndex is clamped into BANDS, e.g. 7 with five bands uses index 4; .first is the
            // display name and .second the index sent.
            sendSetting(notes, c, "bant ${A7.BANDS[bandIndex.coerceIn(0, A7.BANDS.lastIndex)].first}") {
                val b = MsgBaseSetFreqRange()
                b.setFreqRangeIndex(A7.BANDS[bandIndex.coerceIn(0, A7.BANDS.lastIndex)].second)
                b.setPowerDownSave(if (powerSave) 1 else 0); b
            }
            // Speed, Q, session and inventory flag go out in one baseband message.
            sendSetting(notes, c, "baseband S$session Q$qValue") {
                val baseband = MsgBaseSetBaseband()
                baseband.setBaseSpeed(baseSpeed)
                baseband.setqValue(qValue)
                baseband.setSession(session)
                baseband.setInventoryFlag(inventoryFlag)
                baseband
            }
            // Sets the repeat window to dedupeMs and the RSSI threshold to rssiMin in one message.
            sendSetting(notes, c, "etiket günlüğü $dedupeMs ms") {
                val tagLog = MsgBaseSetTagLog()
                tagLog.setRepeatedTime(dedupeMs)
                tagLog.setRssiTV(rssiMin)
                tagLog
            }
            // The summary lists each setting's result in the order sent.
            settingsReport = notes.joinToString(" · ")
        }
    }

    /** Apply one setting, log its real rtCode, report ✓/✗ cleanly. */
    private suspend fun sendSetting(notes: MutableList<String>, c: GClient, name: String, build: () -> Message) {
        // build() runs inside runCatching on IO, so a throwing builder also counts as -99; an
        // rtCode of -1 is reported as no reply.
        val result = withContext(Dispatchers.IO) {
            runCatching { val b = build(); c.sendSynMsg(b, A7.MSG_TIMEOUT); b.rtCode }
                .getOrElse { -99 }
        }
        notes += when (result) { 0 -> "$name ✓"; -1 -> "$name ✗ yanıt yok"; -99 -> "$name ✗ istisna"; else -> "$name ✗ kod $result" }
        pushLog("ayar $name → kod $result")
    }

    /**
     * Re-reads reader info over the current client; a failure replaces readerInfo with a fixed
     * text.
     */
    fun readInfo() {
        val c = client ?: return
        scope.launch {
            val info = probeInfo(c)
            readerInfo = info ?: "okunamadı"
            pushLog("cihaz bilgisi: $readerInfo")
        }
    }

    /** Starts a single or continuous inventory. */
    fun startInventory(single: Boolean = false) {
        // Antenna 1 only; the flag is set before the command is sent, whatever its result.
        val c = client ?: return
        inventoryRunning = true
        scope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    val msg = MsgBaseInventoryEpc()
                    msg.antennaEnable = EnumG.AntennaNo_1
                    msg.inventoryMode = if (single) EnumG.InventoryMode_Single else EnumG.InventoryMode_Inventory
                    c.sendSynMsg(msg, A7.MSG_TIMEOUT)
                }
            }
            // Logged after the send returns, on the scope.
            pushLog("tarama başladı · ${if (single) "tekil" else "sürekli"}")
        }
    }

    /**
     * The flag drops at once; the stop command runs on IO afterwards.
     */
    fun stopInventory() {
        val c = client ?: return
        inventoryRunning = false
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { c.sendSynMsg(MsgBaseStop(), A7.MSG_TIMEOUT) } }
        }
    }

    /**
     * Clears reads only; the activity log and onRead stay as they are.
     */
    fun clearReads() {
        uniqueEPCs.clear(); recent.clear(); totalReads = 0; lastEPC = ""
    }

    /** True when the reader accepted only a low power (can't write). */
    val powerTooLowForWrite: Boolean get() = maxPower in 1 until A7.MIN_WRITE_POWER

    /**
     * Null while maxPower is unknown (0) or at least MIN_WRITE_POWER; only a value from 1 up to
     * below it gives the warning.
     */
    val powerWarning: String?
        get() = when {
            maxPower == 0 -> null
            powerTooLowForWrite -> "Okuyucu yalnız $maxPower dBm kabul ediyor (yazma için en az 13 dBm gerekir). Etiket yazma bu güçle çalışmaz — okuyucuyu şarj edin; sorun sürerse RF katı arızalı olabilir."
            else -> null
        }

    /**
     * A non-blank reader message wins; otherwise the text depends on the code. The hint checks low
     * power first, then a rejected word, then code -1. Every writeEPC call passes errWord -1, so
     * the word hint is not reached from there.
     */
    internal fun writeFailureText(code: Int, readerMsg: String, errWord: Int): String {
        val msg = readerMsg.ifBlank {
            if (code == -1) "okuyucu etiket işlemini reddetti (kod 0xFF)" else "okuyucu kodu $code"
        }
        val hint = when {
            powerTooLowForWrite -> "Okuyucu yalnız $maxPower dBm kabul ediyor; yazma için en az 13 dBm gerekir. Okuyucuyu şarj edin."
            errWord >= 0 -> "Etiket $errWord. kelimede reddetti — EPC bankası kilitli."
            code == -1 -> "Etiket okunuyor ama yazma kabul edilmiyor: EPC bankası büyük olasılıkla kilitli. Boş/kilitsiz bir etiketle deneyin; etiket kilitliyse erişim şifresi girin."
            else -> "Menzilde tek etiket bulunsun ve etiketin kilitli olmadığından emin olun."
        }
        return "yazma hatası · $msg · $hint"
    }

    /**
     * Sets antenna 1 power without the power-down-save flag and ignores the result; the 120 ms
     * pause lets the change settle before the next command.
     */
    internal suspend fun setPower(c: GClient, dbm: Int) {
        withContext(Dispatchers.IO) {
            runCatching {
                val msg = MsgBaseSetPower()
                msg.dicPower = Hashtable<Int, Int>().apply { put(1, dbm) }
                c.sendSynMsg(msg, A7.MSG_TIMEOUT)
            }
        }
        delay(120)
    }

    /** Runs a short inventory and returns the first EPC seen, or null. */
    internal suspend fun findTagInField(c: GClient): String? {
        // Puts a wrapper in front of onRead that completes with the first non-blank EPC and still
        // passes every read on. It then runs a continuous inventory, waits up to FIND_TAG_TIMEOUT,
        // sends stop and restores the previous hook.
        val first = CompletableDeferred<String>()
        val previous = onRead
        onRead = { r ->
            if (!first.isCompleted && r.epc.isNotBlank()) first.complete(r.epc)
            previous?.invoke(r)
        }
        withContext(Dispatchers.IO) {
            runCatching {
                val msg = MsgBaseInventoryEpc()
                msg.antennaEnable = EnumG.AntennaNo_1
                msg.inventoryMode = EnumG.InventoryMode_Inventory
                c.sendSynMsg(msg, A7.MSG_TIMEOUT)
            }
        }
        // Null when no tag answered within the timeout.
        val epc = withTimeoutOrNull(A7.FIND_TAG_TIMEOUT) { first.await() }
        withContext(Dispatchers.IO) { runCatching { c.sendSynMsg(MsgBaseStop(), A7.MSG_TIMEOUT) } }
        // Restores the hook saved at entry, so any change made to onRead during the wait is
        // overwritten.
        onRead = previous
        delay(200)
        return epc
    }

    /** Write [hex] (24-hex EPC) to the tag in the field. */
    fun writeEPC(hex: String, onDone: (Boolean) -> Unit = {}) {
        // Uppercased without a hex check; only the length is enforced, e.g. 24 characters pass and
        // 20 are rejected.
        val epc = hex.uppercase()
        if (epc.length != 24) {
            writeState = "EPC 96 bit (24 hex) olmalı"
            onDone(false)
            return
        }
        // The guard lets the call through when either the Nation link is up or a connected client
        // exists.
        val nationUp = nation?.linkUp == true
        val c = client
        if (!nationUp && (c == null || state !is State.Connected)) {
            writeState = "A7 bağlı değil — önce cihaza bağlanın"
            onDone(false)
            return
        }
        writeState = "yazılıyor · EPC $epc"
        scope.launch {
            // Without a client the write ends here as a failure.
            if (c == null) {
                writeState = writeFailureText(-1, "", -1); onDone(false); return@launch
            }
            // Raises power to the highest accepted step only when one is known.
            if (maxPower > 0) setPower(c, maxPower)
            // The EPC found here becomes the filter, so the write targets that tag.
            val current = findTagInField(c)
            if (current == null) {
                writeState = writeFailureText(-1, "", -1); onDone(false); return@launch
            }
            // Installed before the write is sent, so an access callback that arrives during
            // sendSynMsg can complete it.
            val pending = CompletableDeferred<Pair<Int, String>>()
            writeResult = pending
            val sent = withContext(Dispatchers.IO) {
                runCatching {
                    val msg = MsgBaseWriteEpc()
                    msg.antennaEnable = EnumG.AntennaNo_1
                    // Writes into area 1 from start 2 with accessPassword. The filter matches the
                    // found tag's EPC from bit 32 over its full length; a 24-hex EPC gives a
                    // bitLength of 96.
                    msg.area = 1
                    msg.start = 2
                    msg.hexWriteData = epc
                    msg.hexPassword = accessPassword
                    val filter = ParamEpcFilter()
                    filter.area = 1
                    filter.bitStart = 32
                    filter.hexData = current
                    filter.bitLength = current.length * 4
                    msg.filter = filter
                    c.sendSynMsg(msg, A7.MSG_TIMEOUT)
                    // A thrown send becomes -99 with an empty message.
                    msg.rtCode to (msg.rtMsg ?: "")
                }.getOrDefault(-99 to "")
            }
            // Waits up to 1.5 s for the access callback, whose code takes precedence over the sync
            // rtCode. For example, a send code of 0 with an access code of 3 fails with code 3.
            val access = withTimeoutOrNull(1_500) { pending.await() }
            // Cleared so later access logs cannot complete a finished write.
            writeResult = null
            val code = access?.first ?: sent.first
            if (code != 0) {
                writeState = writeFailureText(code, sent.second, -1); onDone(false); return@launch
            }
            // Verification runs a fresh inventory and passes only if the first EPC seen equals the
            // written one; another tag answering first also fails it.
            if (writeVerify) {
                verifyTarget = epc
                val seen = findTagInField(c)
                verifyTarget = null
                if (seen != epc) {
                    writeState = writeFailureText(-1, "", -1); onDone(false); return@launch
                }
            }
            // Reached only when the write code was 0 and, if enabled, the verification matched.
            writeState = "yazıldı · EPC $epc"
            onDone(true)
        }
    }
}
