/*
 * Renders the load board from shared driver state. It triggers one board refresh when the screen
 * enters composition, then derives the visible list from app.loads and app.acceptedLoadIDs through
 * BoardRules.open. When app.canAcceptLoad is false, a warning banner explains the block, and every
 * card's accept button is disabled. A non-null board message appears above the list, followed by
 * either an empty state or a lazy list of LoadCard items. Tapping accept launches
 * app.acceptLoadOnline in a composition-bound coroutine, and LoadCard lays out each load's figures
 * through the small Fact column.
 */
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.EmptyState
import com.zenriro.driver.domain.BoardRules
import com.zenriro.driver.domain.Fmt
import com.zenriro.driver.domain.Load
import kotlinx.coroutines.launch

/**
 * The load board: every open load is listed. If the driver can't accept
 * (mid-job), the cards are disabled and the reason is explained.
 */
@Composable
fun BoardScreen(app: DriverState) {
    val p = LocalPalette.current
    // This scope is tied to the composition, so an accept coroutine launched from a card click is
    // cancelled if the board leaves composition. It also lets the click callback start coroutine
    // work without blocking.
    val scope = rememberCoroutineScope()
    // Pull the latest loads once when the board opens.
    LaunchedEffect(Unit) { app.refreshBoard() }

    // Recomputed on every recomposition from both lists, so accepting or refreshing changes the
    // count, the empty-state choice and the cards together.
    val open = BoardRules.open(app.loads, app.acceptedLoadIDs)
    val canAccept = app.canAcceptLoad

    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(6.dp))
        Text(T("İşler"), style = archivo(28.0, 800, -0.02), color = p.tx)
        // The separator and Fmt.ago text are added only when loadsFetchedAt is non-null. With 3
        // open loads and no fetch time, the line shows just the count and its label.
        Text("${open.size} ${T("açık ilan")}" + (app.loadsFetchedAt?.let { " · " + Fmt.ago(it) } ?: ""),
            style = mono(12.0, 500), color = p.tx5)
        Spacer(Modifier.height(14.dp))

        // One-job banner, shown while the driver can't accept another load
        if (!canAccept) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(M.rCard))
                    .background(p.wn.copy(0.10f))
                    .padding(14.dp),
            ) {
                Text(T("Tek iş kuralı"), style = archivo(13.5, 700), color = p.wn)
                // If acceptBlockReason returns null, the empty string keeps the banner with only
                // its title.
                Text(BoardRules.acceptBlockReason(app.curJob) ?: "", style = archivo(12.5, 500), color = p.tx3)
            }
            Spacer(Modifier.height(12.dp))
        }

        // Shown between the banner and the list only while boardMessage is non-null.
        app.boardMessage?.let {
            Text(it, style = archivo(12.5, 600), color = p.dg); Spacer(Modifier.height(10.dp))
        }

        if (open.isEmpty()) {
            EmptyState(T("Açık ilan yok"), T("Depo ilan açtığında burada görünür."))
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keying by id keeps item identity stable across refreshes. Compose's lazy list
                // throws if two loads in open share an id.
                items(open, key = { it.id }) { l ->
                    LoadCard(l, enabled = canAccept) {
                        scope.launch {
                            app.acceptLoadOnline(l)
                        }
                    }
                }
                // Trailing space so the last card does not sit flush against the bottom edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

@Composable
internal fun LoadCard(l: Load, enabled: Boolean, onAccept: () -> Unit) {
    val p = LocalPalette.current
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCardBig)).background(p.surf).padding(16.dp)) {
        // Header: reference + pay
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(l.id, style = mono(12.5, 600), color = p.tx4)
            Spacer(Modifier.weight(1f))
            Text(Fmt.usd(l.pay), style = mono(17.0, 700), color = p.ac)
        }
        Spacer(Modifier.height(8.dp))
        Text(l.toShort, style = archivo(18.0, 800, -0.01), color = p.tx)
        // Blank parts are dropped before joining, so a missing city yields just the address with
        // no leading separator. If both parts are blank, the line is empty.
        Text(listOf(l.city, l.toAddr).filter { it.isNotBlank() }.joinToString(" · "),
            style = archivo(12.5, 500), color = p.tx4)

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Fact(T("MESAFE"), "${Fmt.int(l.mi)} mi")
            Fact(T("YÜK"), "${l.pal} ${T("palet")}")
            Fact(T("KOLİ"), Fmt.int(l.cases))
            Fact(T("MİL BAŞI"), Fmt.usd(l.perMile))
        }
        // The pickup line and its spacing appear only when pick has text.
        if (l.pick.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text("${T("Yükleme")} · ${l.pick}", style = mono(11.5, 500), color = p.tx5)
        }

        Spacer(Modifier.height(14.dp))
        Box(
            Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(M.rCard))
                .background(if (enabled) p.ac else p.ac.copy(0.4f))
                .clickable(enabled = enabled, onClick = onAccept),
            contentAlignment = Alignment.Center,
        ) { Text(T("İşi kabul et"), style = archivo(15.0, 700), color = androidx.compose.ui.graphics.Color.White) }
    }
}

@Composable
private fun Fact(label: String, value: String) {
    val p = LocalPalette.current
    Column {
        Text(label, style = mono(9.5, 600, 0.1), color = p.tx6)
        Text(value, style = mono(13.5, 700), color = p.tx2)
    }
}
