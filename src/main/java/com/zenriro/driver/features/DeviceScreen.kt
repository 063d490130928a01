/*
 * Renders a scrollable device page from the shared DriverState: sync status with a manual sync
 * button, the active pallet reader with an A7 connect toggle, connection details and the newest
 * outbox entries. Card, KV and QueueRow supply the repeated layout. Taps either launch app.syncNow
 * in a composition-bound coroutine, change the A7 reader and then refresh the readers, or leave
 * the page by setting app.screen or calling app.lock.
 */
package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.domain.Fmt
import com.zenriro.driver.domain.OutboxEntry

import kotlinx.coroutines.launch

@Composable
fun DeviceScreen(app: DriverState) {
    val c = LocalPalette.current
    // This scope is cancelled when DeviceScreen leaves the composition, so a sync started here is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    // The context is captured here because the A7 connect call needs one.
    val ctx = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
    ) {
        Spacer(Modifier.height(6.dp))
        Text(T("Cihaz"), color = c.tx, style = archivo(28.0, 800, -0.02))
        Text("${app.profile.accessCode} · ${app.profile.vehicle}", color = c.tx5,
            style = mono(12.0, 500))
        Spacer(Modifier.height(16.dp))

        // Sync card.
        Card(T("SENKRON")) {
            KV(T("Durum"), T(if (app.online) "Çevrimiçi" else "Çevrimdışı"))
            KV(T("Kuyruk"), "${app.queueCount} ${T("kayıt")}")
            // Before any sync, lastSyncAt is null and a dash is shown.
            KV(T("Son senkron"), app.outbox.lastSyncAt?.let { Fmt.stamp(it) } ?: "—")
            app.outbox.lastMessage?.let { KV(T("Sonuç"), it) }
            Spacer(Modifier.height(12.dp))
            PrimaryPill(
                T(if (app.outbox.isSending) "Gönderiliyor…"
                  else "Şimdi senkronize et"),
                onClick = { scope.launch { app.syncNow() } },
            )
        }
        Spacer(Modifier.height(14.dp))

        // Active reader status and the A7 connect/disconnect toggle.
        Card(T("EL TERMİNALİ · PALET OKUMASI")) {
            val active = app.readers.active
            KV(active.name, active.statusText)
            Text(active.detail, color = c.tx5, style = archivo(12.0, 500))
            Spacer(Modifier.height(12.dp))
            SecondaryPill(
                T(if (app.readers.a7.isConnected) "Bağlantıyı kes" else "A7'ye bağlan"),
                onClick = {
                    if (app.readers.a7.isConnected) app.readers.a7.disconnect()
                    else app.readers.a7.connect(ctx)
                    app.readers.refresh()
                },
            )
        }
        Spacer(Modifier.height(14.dp))

        Card(T("BAĞLANTI")) {
            KV(T("Sunucu"), app.cfg.serverURL.removePrefix("https://"))
            KV(
                T("Cihaz jetonu"),
                if (app.cfg.deviceToken.isBlank()) T("verilmedi")
                else "•••• " + app.cfg.deviceToken.takeLast(4),
            )
            KV(T("Sürüm"), app.appVersion)
        }

        // With an empty outbox the whole queue card and its spacer are left out.
        if (app.outbox.entries.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Card(T("KUYRUK")) {
                // Shows at most the 12 last entries in the list, last one first: with 20 entries,
                // items 20 down to 9 are shown.
                app.outbox.entries.takeLast(12).reversed().forEach { QueueRow(it) }
            }
        }

        Spacer(Modifier.height(14.dp))
        SecondaryPill(T("Gelişmiş ayarlar"),
            onClick = { app.screen = DriverScreen.ADVANCED })
        Spacer(Modifier.height(10.dp))
        SecondaryPill(T("Çıkış"), onClick = { app.lock() })
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Card(title: String, content: @Composable () -> Unit) {
    val c = LocalPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(M.rCardBig))
            .background(c.surf)
            .padding(16.dp),
    ) {
        Text(title, color = c.tx5, style = mono(11.0, 600, 0.1))
        Spacer(Modifier.height(10.dp))
        content()
    }
}

@Composable
private fun KV(label: String, value: String) {
    val c = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight makes the label fill the remaining width, which pushes the value to the right
        // edge at its natural width.
        Text(label, color = c.tx2, style = archivo(13.0, 600),
            modifier = Modifier.weight(1f))
        Text(value, color = c.tx4, style = mono(12.5, 500))
    }
}

@Composable
private fun QueueRow(entry: OutboxEntry) {
    val c = LocalPalette.current
    // One colour is picked per state and reused for both the side bar and the state text. Any
    // state not listed falls back to the muted text colour.
    val color = when (entry.state) {
        OutboxEntry.State.SENT -> c.ac
        OutboxEntry.State.FAILED -> c.dg
        OutboxEntry.State.SENDING -> c.wn
        else -> c.tx5
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 3×28 dp bar in the state colour marks each row.
        Box(
            Modifier
                .height(28.dp)
                .width(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(color),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // maxLines keeps every row one line tall, so long titles and details are cut off.
            Text(entry.title, color = c.tx2, maxLines = 1,
                style = archivo(12.5, 600))
            Text(entry.detail, color = c.tx5, maxLines = 1,
                style = mono(11.0, 500))
        }
        // The enum name is lowercased, so FAILED is shown as "failed".
        Text(entry.state.name.lowercase(), color = color,
            style = mono(10.5, 600))
    }
}
