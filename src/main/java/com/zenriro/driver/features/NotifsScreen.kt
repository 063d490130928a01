package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.EmptyState
import com.zenriro.driver.domain.Fmt
import com.zenriro.driver.domain.Notif

@Composable
fun NotifsScreen(app: DriverState) {
    val p = LocalPalette.current
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(T("Bildirimler"), color = p.tx, style = archivo(28.0, 800, -0.02))
                Text("${app.unread} " + T("okunmamış"), color = p.tx5, style = mono(12.0, 500))
            }
            // The link shows only while something is unread, so markAllRead is never offered with
            // nothing to mark.
            if (app.unread > 0) {
                Text(T("Tümünü okundu say"), color = p.ac, style = archivo(12.5, 600),
                    modifier = Modifier.clickable { app.markAllRead() })
            }
        }
        Spacer(Modifier.height(14.dp))

        if (app.notifs.isEmpty()) {
            EmptyState(T("Bildirim yok"), T("Yeni ilan, tayin ve varış bildirimleri burada birikir."))
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys come from each id, so ids must be unique in the list, because Compose
                // rejects duplicate keys in a lazy list. Keys also keep each row tied to its
                // notification when the list changes.
                items(app.notifs, key = { it.id }) { n -> NotifRow(n) { app.open(n) } }
                // This spacer sits after the last row to leave room at the bottom of the list.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

@Composable
private fun NotifRow(n: Notif, onClick: () -> Unit) {
    val p = LocalPalette.current
    // This when is used as a value, so it must cover every Kind. A new kind needs a colour here.
    val accent = when (n.kind) {
        Notif.Kind.JOB -> p.ac
        Notif.Kind.LOAD -> p.wn
        Notif.Kind.SYS -> p.tx5
    }
    // Clip comes before background and clickable so both the fill and the ripple follow the
    // rounded corners. Padding comes after clickable so the whole card is tappable.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(M.rCard))
            .background(p.surf).clickable { onClick() }.padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (n.read) p.surf3 else accent))
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                n.title, color = p.tx, style = archivo(14.0, if (n.read) 600 else 700),
            )
            // A blank body is skipped rather than drawn as an empty line.
            if (n.body.isNotBlank()) {
                Text(n.body, color = p.tx4, style = archivo(12.5, 500))
            }
            Spacer(Modifier.height(4.dp))
            Text(Fmt.ago(n.time), color = p.tx6, style = mono(10.5, 500))
        }
    }
}
