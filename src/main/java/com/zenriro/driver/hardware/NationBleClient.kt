package com.zenriro.driver.hardware

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Nation BLE UHF okuyucuya GATT istemcisi.
 *
 * Telefon [WRITE_CHAR]'a komut yazar, cevapları [NOTIFY_CHAR] üzerinden bildirim olarak alır.
 *  - Servis/karakteristik UUID'leri: varsayılan UUID'ler yoksa servis keşfinde servis listesi
 *    taranıp "yazılabilir + bildirimli" karakteristik bulunur.
 *  - MTU: varsayılan 20 bayt; [payloadLimit] MTU'ya göre ayarlanır.
 */
class NationBleClient(private val ctx: Context) {
    /**
     * The first three UUIDs are tried first during discovery. CCCD is the standard Client
     * Characteristic Configuration descriptor, which is written to switch notifications on at the
     * reader.
     */
    companion object {
        val SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val WRITE_CHAR = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val NOTIFY_CHAR = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        val CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        /**
         * Transmit power in dBm that writeEpc passes to makeWriteEpc when the caller gives none.
         */
        const val DEFAULT_WRITE_DBM = 20
    }

    /** Düşük seviye kayıt. */
    var onLog: ((String) -> Unit)? = null

    /** Okunan etiket (bağlıyken). */
    var onTag: ((NationCodec.TagInfo) -> Unit)? = null

    /** Bağlantı kurulup bildirim/MTU hazırsa true. */
    @Volatile var linkUp = false
        /**
         * Only the GATT callback (true in onMtuChanged, false on a drop) and disconnect change
         * this.
         */
        private set

    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Created fresh by each connect call. Whichever path completes it first decides the result:
     * true after the MTU exchange, false on a drop or a missing service or characteristic. The
     * later completions are skipped by their isCompleted checks.
     */
    private var ready: CompletableDeferred<Boolean>? = null
    private val decoder = NationFrameDecoder()

    /**
     * Bytes per characteristic write. It starts at 20 and is replaced in onMtuChanged. It is
     * volatile because it is written from the GATT callback and read in send from the calling
     * coroutine.
     */
    @Volatile private var payloadLimit = 20

    // İstek-cevap eşleme (tek istek eşzamanlı): cmd + bekleyici.
    private var pending: Pair<Byte, CompletableDeferred<NationCodec.Frame>>? = null

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Any state other than connected, such as disconnecting or disconnected, takes the
            // teardown branch.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onLog?.invoke("nation: bağlandı, servis aranıyor")
                g.discoverServices()
            } else {
                // Drops any partly received frame so the next connection starts on a frame
                // boundary, and releases the dropped GATT client.
                linkUp = false; decoder.reset(); g.close()
                // Completing with false lets a waiting connect return at once instead of running
                // out its timeout.
                ready?.let { if (!it.isCompleted) it.complete(false) }
                onLog?.invoke("nation: bağlantı koptu (durum $status)")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            onLog?.invoke("nation: servisler = ${g.services.joinToString(", ") { it.uuid.toString().take(8) }}")
            // If the preferred service is absent, the first service is taken that has some
            // writable characteristic (with or without response) and some notifying one. These may
            // be two different characteristics.
            val svc = g.getService(SERVICE) ?: g.services.firstOrNull { s ->
                s.characteristics.any { it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 } &&
                    s.characteristics.any { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
            }
            if (svc == null) {
                onLog?.invoke("nation: komut servisi bulunamadı")
                ready?.let { if (!it.isCompleted) it.complete(false) }
                return
            }
            // Uses the same fallback as the service lookup. A single characteristic with both
            // write and notify properties can end up as both writeChar and notifyChar.
            writeChar = svc.getCharacteristic(WRITE_CHAR)
                ?: svc.characteristics.firstOrNull { it.properties and
                    (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 }
            val notifyChar = svc.getCharacteristic(NOTIFY_CHAR)
                ?: svc.characteristics.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
            onLog?.invoke("nation: servis ${svc.uuid.toString().take(8)} · yaz ${writeChar?.uuid.toString().take(8)} · bildir ${notifyChar?.uuid.toString().take(8)}")
            if (writeChar == null || notifyChar == null) {
                onLog?.invoke("nation: yazma/bildirim karakteristiği yok")
                ready?.let { if (!it.isCompleted) it.complete(false) }
                return
            }
            // setCharacteristicNotification only routes notifications to this callback locally.
            // The CCCD write is what asks the reader to send them. If the descriptor is missing,
            // only the local step happens.
            g.setCharacteristicNotification(notifyChar, true)
            notifyChar.getDescriptor(CCCD)?.let { d -> d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) }
            g.requestMtu(A7.BLE_MTU) // hazırlık onMtuChanged'de tamamlanır
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // The 3 bytes of ATT header are subtracted and the result is clamped: MTU 247 gives
            // 244, 23 gives 20, and 517 gives 514, which is cut to 512. The status argument is not
            // checked before the link is marked ready.
            payloadLimit = (mtu - 3).coerceIn(20, 512)
            linkUp = true
            ready?.let { if (!it.isCompleted) it.complete(true) }
            onLog?.invoke("nation: hazır · MTU $mtu")
        }

        @Deprecated("Android 13 öncesi imza")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Older signature: the bytes are read from the characteristic itself, and a null value
            // is ignored.
            handle(c.value ?: return)
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            handle(value)
        }
    }

    private fun handle(chunk: ByteArray) {
        // The decoder keeps partial bytes across calls and returns only complete frames. One
        // notification may therefore yield zero, one or several frames.
        for (f in decoder.append(chunk)) {
            // 0x89: etiket bildirimi
            if (f.cmd == NationCodec.CMD_INVENTORY) NationCodec.parseTagInfo(f)?.let { onTag?.invoke(it) }
            // Only the first frame whose cmd matches the waiting request completes it, and the
            // slot is cleared. An inventory frame can both reach onTag and answer a pending
            // inventory request.
            val p = pending; if (p != null && f.cmd == p.first && !p.second.isCompleted) {
                p.second.complete(f); pending = null
            }
        }
    }

    /** Adrese BLE bağlanır; GATT + MTU hazırlanınca döner. */
    @SuppressLint("MissingPermission")
    suspend fun connect(address: String, timeoutMs: Long = 15_000): Boolean {
        // Starts from a clean state, so the previous GATT client, a waiting request or buffered
        // bytes do not carry into the new link.
        disconnect()
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        // A malformed address makes getRemoteDevice throw. runCatching turns that into a false
        // result.
        val dev = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return false
        // ready is assigned before connectGatt so that callbacks firing right after the call
        // already find it.
        val d = CompletableDeferred<Boolean>(); ready = d
        gatt = withContext(Dispatchers.Main) {
            dev.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)
        }
        // Returns false on timeout as well as on an explicit failure.
        return withTimeoutOrNull(timeoutMs) { d.await() } ?: false
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Dropping pending leaves an earlier request's waiter to end through its own timeout.
        linkUp = false; pending = null; decoder.reset()
        runCatching { gatt?.disconnect(); gatt?.close() }
        gatt = null; writeChar = null
    }

    /** Frame'i MTU boyutuna parçalayıp yazar. */
    @SuppressLint("MissingPermission")
    private suspend fun send(frame: ByteArray): Boolean {
        // Example: a 50-byte frame with a 20-byte limit goes out as bytes 0–20, 20–40 and 40–50.
        // There is a 30 ms pause between chunks and none after the last.
        val g = gatt ?: return false
        val c = writeChar ?: return false
        var off = 0
        while (off < frame.size) {
            val end = minOf(off + payloadLimit, frame.size)
            val part = frame.copyOfRange(off, end)
            val ok = runCatching {
                @Suppress("DEPRECATION")
                c.value = part
                // writeCharacteristic reports whether the write was started. A false stops the
                // loop, and chunks already written stay sent.
                g.writeCharacteristic(c)
            }.getOrDefault(false)
            if (!ok) return false
            if (end < frame.size) delay(30)
            off = end
        }
        return true
    }

    /** İstek gönderir, belirtilen cmd'li cevabı bekler. */
    private suspend fun request(cmd: Byte, frame: ByteArray, timeoutMs: Long = 3000): NationCodec.Frame? {
        // Only one request can wait at a time. A second call overwrites pending, so the earlier
        // caller can only time out.
        if (!linkUp) return null
        // pending is set before sending so that a reply arriving during or right after the write
        // is not missed.
        val d = CompletableDeferred<NationCodec.Frame>(); pending = cmd to d
        if (!send(frame)) { pending = null; return null }
        // pending is cleared on both a reply and a timeout. A reply arriving later is then ignored
        // by handle.
        return withTimeoutOrNull(timeoutMs) { d.await() }.also { pending = null }
    }

    /** 0x60 — okuyucu bilgisini okur. */
    suspend fun readerInfo(): NationCodec.Frame? = request(NationCodec.CMD_GET_READER_INFO, NationCodec.makeGetReaderInfo())

    /** 0x76 — gücü ayarlar. */
    suspend fun setPower(dbm: Int): Boolean =
        request(NationCodec.CMD_SET_POWER, NationCodec.makeSetPower(dbm)) != null

    /** Sürekli okuma başlat. */
    suspend fun startInventory(session: Int = 0): Boolean = send(NationCodec.makeStartInventory(session))

    /** Okumayı durdur. */
    suspend fun stopInventory(): Boolean = send(NationCodec.makeStop())

    /**
     * 0x81 — EPC yaz. Önce tarama durdurulur. Döner: cevap çerçevesi ya da null.
     * @param writeDbm yazma gücü; varsayılan [DEFAULT_WRITE_DBM].
     */
    suspend fun writeEpc(epcHex: String, passwordHex: String = "00000000", writeDbm: Int = DEFAULT_WRITE_DBM): NationCodec.Frame? {
        // The stop result is ignored. The reader gets 150 ms after the stop command before the
        // write request is sent.
        stopInventory(); delay(150)
        // Uses a longer wait than the 3000 ms default of request.
        return request(NationCodec.CMD_WRITE_EPC, NationCodec.makeWriteEpc(epcHex, passwordHex, writeDbm), timeoutMs = 5000)
    }
}
