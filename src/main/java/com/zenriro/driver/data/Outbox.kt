/*
 * Queues outgoing records and file uploads and pushes them to the server through the optional
 * client, keeping all progress in Compose state. During a flush, records go to SENDING, then to
 * SENT or FAILED depending on which ids the server response lists. Failed records stay queued, so
 * the next flush resends them. Uploads leave the queue once uploaded or once their file cannot be
 * resolved.
 */
package com.zenriro.driver.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenriro.driver.app.T
import com.zenriro.driver.domain.OutboxEntry
import com.zenriro.driver.domain.PendingUpload
import java.io.File

/**
 * Gönderim kuyruğu: kayıtlar `flush` ile sunucuya gider, dosyalar `flushUploads` ile yüklenir.
 * Başarısız kayıtlar kuyrukta kalır ve yeniden denenir.
 */
class Outbox {
    val entries = mutableStateListOf<OutboxEntry>()
    val pendingUploads = mutableStateListOf<PendingUpload>()
    var isSending by mutableStateOf(false)
        private set
    var lastMessage by mutableStateOf<String?>(null)
        private set
    var lastSyncAt by mutableStateOf<Long?>(null)
        private set

    /**
     * While this is null, flush marks every pending record FAILED and flushUploads does nothing.
     */
    var client: APIClient? = null
    var onUnauthorized: (() -> Unit)? = null

    /**
     * Counts every queued upload but only records not yet SENT, so FAILED and SENDING records are
     * included.
     */
    val pendingCount: Int get() = entries.count { it.state != OutboxEntry.State.SENT } + pendingUploads.size
    val failedCount: Int get() = entries.count { it.state == OutboxEntry.State.FAILED }

    /** Kuyruğa ekler; aynı tür ve başlıkta gönderilmemiş kayıt varsa onun sayacını artırır. */
    fun enqueue(kind: OutboxEntry.Kind, title: String, detail: String, payload: Map<String, String> = emptyMap()) {
        // Merges repeats: enqueueing the same kind and title twice while the first is unsent
        // leaves one entry with count 2, and the second call's detail and payload are discarded.
        val idx = entries.indexOfFirst { it.kind == kind && it.title == title && it.state != OutboxEntry.State.SENT }
        if (idx >= 0) {
            entries[idx] = entries[idx].copy(count = entries[idx].count + 1)
            return
        }
        entries.add(OutboxEntry(kind = kind, title = title, detail = detail, payload = payload))
    }

    fun enqueueUpload(fileName: String, tag: String, contentType: String) {
        // Deduplicates by file name only, so a second request with a different tag or content type
        // is ignored.
        if (pendingUploads.any { it.fileName == fileName }) return
        pendingUploads.add(PendingUpload(fileName, tag, contentType))
    }

    suspend fun flushUploads(online: Boolean, resolve: (String) -> File?) {
        val c = client ?: return
        if (!online || !c.isConfigured) return
        // Iterates over a snapshot because the loop removes and replaces items in the live list.
        for (u in pendingUploads.toList()) {
            val f = resolve(u.fileName)
            // An unresolvable or missing file cannot ever succeed, so it is dropped instead of
            // retried.
            if (f == null || !f.exists()) {
                pendingUploads.removeAll { it.fileName == u.fileName }
                continue
            }
            // On failure the upload stays queued with attempts increased by one; there is no retry
            // limit here.
            val ok = c.uploadFile(f, u.tag, u.contentType)
            if (ok) pendingUploads.removeAll { it.fileName == u.fileName }
            else pendingUploads.indexOfFirst { it.fileName == u.fileName }.let { i ->
                if (i >= 0) pendingUploads[i] = pendingUploads[i].copy(attempts = pendingUploads[i].attempts + 1)
            }
        }
    }

    suspend fun flush(online: Boolean) {
        // The isSending guard prevents a second flush from re-sending records already in flight.
        if (!online || isSending) return
        val pending = entries.filter { it.state != OutboxEntry.State.SENT }
        if (pending.isEmpty()) { lastMessage = T("Kuyruk boş"); return }

        val client = client
        if (client == null || !client.isConfigured) {
            lastMessage = T("Sunucu adresi veya cihaz jetonu girilmedi · Cihaz ayarları")
            mark(pending.map { it.id }, OutboxEntry.State.FAILED)
            return
        }

        isSending = true
        // Marking SENDING first lets the code after the response find records the server neither
        // accepted nor reported as duplicate.
        mark(pending.map { it.id }, OutboxEntry.State.SENDING)
        // A sync that throws or is cancelled (its only suspension point) must not leave the guard set.
        val (res, response) = try { client.sync(pending, pending.size) } catch (e: Throwable) { isSending = false; throw e }
        if (response != null) {
            // Duplicates count as delivered, so they become SENT as well.
            val accepted = (response.accepted + response.duplicate).toSet()
            for (i in entries.indices) {
                if (accepted.contains(entries[i].id)) entries[i] = entries[i].copy(state = OutboxEntry.State.SENT)
            }
            // Reddedilenler bir eksiğe işaret eder → tekrar göndermek için geri al.
            mark(entries.filter { it.state == OutboxEntry.State.SENDING }.map { it.id }, OutboxEntry.State.FAILED)
            lastSyncAt = System.currentTimeMillis()
            lastMessage = "${response.accepted.size} ${T("kayıt gönderildi")}${if (response.duplicate.isEmpty()) "" else " · ${response.duplicate.size} ${T("zaten vardı")}"}"

            val sent = entries.filter { it.state == OutboxEntry.State.SENT }
            // Keeps at most 200 SENT records: with 230, the first 30 in list order are removed.
            if (sent.size > 200) {
                val drop = sent.take(sent.size - 200).map { it.id }.toSet()
                entries.removeAll { drop.contains(it.id) }
            }
        } else {
            // No parsed response means nothing is known to be delivered, so every record from this
            // batch becomes FAILED and its attempts increase.
            mark(pending.map { it.id }, OutboxEntry.State.FAILED)
            if (res.status == 401) {
                lastMessage = T("Cihaz jetonu geçersiz · yeniden giriş yapın")
                onUnauthorized?.invoke()
            } else {
                lastMessage = "${T("Gönderilemedi")} · ${res.error ?: "HTTP ${res.status}"}"
            }
        }
        isSending = false
    }

    /** Verilen kayıtların durumunu değiştirir; FAILED olunca deneme sayısını artırır. */
    private fun mark(ids: List<String>, state: OutboxEntry.State) {
        val set = ids.toSet()
        for (i in entries.indices) {
            if (set.contains(entries[i].id)) {
                // Only a FAILED transition increases attempts; SENDING and SENT keep the count.
                entries[i] = entries[i].copy(state = state, attempts = entries[i].attempts + if (state == OutboxEntry.State.FAILED) 1 else 0)
            }
        }
    }

    /**
     * Returns true only if at least one SENT record was removed.
     */
    fun clearSent(): Boolean = entries.removeAll { it.state == OutboxEntry.State.SENT }

    fun restore(saved: List<OutboxEntry>, uploads: List<PendingUpload>) {
        // Replaces both queues wholesale, including any entries enqueued before the call.
        entries.clear(); entries.addAll(saved)
        pendingUploads.clear(); pendingUploads.addAll(uploads)
    }
}
