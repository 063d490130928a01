package com.zenriro.driver.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.Palette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.localPalette
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.NavSettings
import com.zenriro.driver.domain.NavSettingsStore
import com.zenriro.driver.domain.NavUnits
import com.zenriro.driver.domain.TripRules
import com.zenriro.driver.features.nav.NavSession
import com.zenriro.driver.features.nav.NavSession.Phase
import com.zenriro.driver.features.nav.NavSession.Stage

@Composable
fun NavScreen(state: DriverState, delivery: Delivery) {
    Box(Modifier.fillMaxSize()) {
        // remember keeps one NavSession across recompositions. The DisposableEffect stops it when
        // the screen leaves composition, so routing does not outlive the screen.
        val session = remember { NavSession() }
        DisposableEffect(Unit) { onDispose { session.stop() } }
        // Keyed on delivery.id, so a new delivery restarts the session and a recomposition does
        // not. first() waits for the stored settings, so start never sees the NavSettings()
        // default used below.
        LaunchedEffect(delivery.id) {
            val settings = NavSettingsStore.flow.first()
            session.start(delivery, state.profile, settings = settings)
        }
        // Holds the NavSettings() default until the store first emits. Effects that read it may
        // briefly see the default values.
        val settings by NavSettingsStore.flow.collectAsState(NavSettings())
        // Muted is synced both ways. This effect pushes session changes to the store, and the one
        // below pushes store changes to the session. Each write is guarded by an inequality check,
        // so the two effects do not keep retriggering each other.
        LaunchedEffect(session.muted) {
            if (session.muted != settings.muted)
                NavSettingsStore.update { it.copy(muted = session.muted) }
        }
        LaunchedEffect(settings.muted) { if (settings.muted != session.muted) session.setMuted(settings.muted) }
        // Ticks once a second so the ETA text, which is computed from now, keeps moving while the
        // remaining minutes stay the same. produceState cancels the loop when the screen leaves
        // composition.
        val now by produceState(System.currentTimeMillis()) { while (true) { value = System.currentTimeMillis(); delay(1000) } }
        // Plain remember, so the collapsed choice resets whenever NavScreen is recreated.
        var collapsed by remember { mutableStateOf(false) }

        Box(Modifier.fillMaxSize().background(localPalette.current.bg)) {
            MapView(session, Modifier.fillMaxSize())
            // On error the overlay replaces the banner, the controls and the panel. The map stays
            // underneath and shows through the translucent scrim.
            if (session.phase == Phase.Error) {
                ErrorOverlay(T("Rota araması başarısız"), "${session.errorMessage}\n" +
                    TripRules.coordText(session.destination.coord) + "\n${delivery.address1}") {
                    // Fetch is retried first, then the route is recalculated on top of it.
                    session.retryFetch(delivery); session.recalculate()
                }
            } else {
                ManeuverBanner(T("Sonraki dönüş"), session.maneuver, NavUnits.distanceText(session.maneuverDistM, settings.units))
                FloatingControls(session, settings, onZoomIn = { session.zoomBy(1) }, onZoomOut = { session.zoomBy(-1) })
                BottomPanel(state, delivery, session, settings, now, collapsed) { collapsed = it }
            }
        }
    }
}

/**
 * Exhaustive over Stage, so adding a stage fails to compile until it gets a label here.
 */
private fun legKicker(session: NavSession) = when (session.stage) { Stage.TO_DEPOT -> T("MERKEZ DEPO'YA"); Stage.DETACHING -> T("BAĞLANIYOR"); Stage.CUSTOMER -> T("MÜŞTERİYE") }

// Bottom panel of the navigation screen: switches between the arrived, depot, collapsed and full driving layouts.
@Composable private fun BottomPanel(state: DriverState, delivery: Delivery, session: NavSession, settings: NavSettings,
    now: Long, collapsed: Boolean, setCollapsed: (Boolean) -> Unit) {
    val c: Palette = localPalette.current
    val navigating = session.phase == Phase.Navigating
    val destination = if (session.stage == Stage.TO_DEPOT) T("Merkay deposu · yükleme") else delivery.custShort
    Column(Modifier.fillMaxWidth().padding(10.dp).clip(RoundedCornerShape(M.rCard)).background(c.bg)
        .border(1.dp, c.w12, RoundedCornerShape(M.rCard)).navigationBarsPadding().padding(16.dp)) {
        // Phase takes precedence over the collapsed flag. Arrived and AtDepot always get their own
        // panels, even if the driver had collapsed the panel earlier.
        if (session.phase == Phase.Arrived) {
            ArrivedPanel(state, delivery)
        } else if (session.phase == Phase.AtDepot) {
            DepotPanel(state, delivery, session, settings)
        } else if (collapsed && navigating) {
            Row(Modifier.fillMaxWidth().clickable { setCollapsed(false) }, verticalAlignment = Alignment.CenterVertically) {
                Text(TripRules.etaText(now, session.remainingMinutes), color = c.tx, style = mono(20.0, 700))
                Spacer(Modifier.width(8.dp))
                Text("·", color = c.tx6, style = mono(14.0, 500))
                Spacer(Modifier.width(8.dp))
                Text(NavUnits.distanceText(session.remainingM, settings.units), color = c.tx2, style = mono(15.0, 600))
                Spacer(Modifier.weight(1f))
                Text(destination, modifier = Modifier.width(140.dp), color = c.tx5, style = mono(12.0, 500),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(10.dp))
                Text("⌃", color = c.tx3, style = archivo(15.0, 700))
            }
        } else {
            // The hide button is offered only while navigating. It never sets collapsed in a phase
            // where the collapsed row could not be shown.
            if (navigating) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Text(T("Gizle") + " ⌄", modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(c.surf3)
                        .clickable { setCollapsed(true) }.padding(horizontal = 12.dp, vertical = 7.dp),
                        color = c.tx4, style = archivo(12.0, 600))
                }
                Spacer(Modifier.height(8.dp))
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    Text(legKicker(session), color = c.tx5, style = mono(10.5, 600, 0.1))
                    Spacer(Modifier.height(4.dp))
                    // Before navigation starts there is no meaningful ETA or distance, so a dash
                    // is shown instead.
                    Text(if (navigating) TripRules.etaText(now, session.remainingMinutes) else "—", color = c.tx,
                        style = mono(38.0, 700, -0.035), maxLines = 1)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(T("KALAN"), color = c.tx5, style = mono(10.5, 600, 0.1))
                    Spacer(Modifier.height(4.dp))
                    Text(if (navigating) NavUnits.distanceText(session.remainingM, settings.units) else "—", color = c.tx,
                        style = mono(22.0, 700), maxLines = 1)
                    Text(if (navigating) TripRules.durationText(session.remainingMinutes) + " · " + destination else destination,
                        color = c.tx4, style = mono(11.5, 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SmallPill(T("Rotayı yeniden hesapla"), Modifier.weight(1.4f)) { session.recalculate() }
                SmallPill(T(if (session.muted) "Ses kapalı" else "Ses açık"), Modifier.weight(1f),
                    if (session.muted) c.wn else c.ac) {
                    // toggleMute returns the new value, and the store is updated with it directly.
                    // The muted-sync effect then finds session and store equal and writes nothing
                    // more.
                    val muted = session.toggleMute()
                    NavSettingsStore.update { it.copy(muted = muted) }
                }
                SmallPill(T("Kapat"), Modifier.weight(0.8f)) {
                    // stop runs here and again from onDispose once the screen switches, so stop is
                    // called twice on this path.
                    session.stop()
                    state.screen = DriverScreen.HOME
                }
            }
            Spacer(Modifier.height(8.dp))
            // Credits for the map data, tiles and routing services, kept visible in the full
            // panel.
            Text("© OpenStreetMap · OpenFreeMap · Valhalla", color = c.tx6, style = mono(9.5, 500), maxLines = 1)
        }
    }
}

@Composable private fun ManeuverBanner(kicker: String, m: Maneuver?, distance: String) {
    val c = localPalette.current
    Row(Modifier.padding(10.dp).shadow(0.dp, RoundedCornerShape(M.rCard)).clip(RoundedCornerShape(M.rCard))
        .background(c.surf).border(1.dp, c.w14, RoundedCornerShape(M.rCard))
        .statusBarsPadding().padding(start = 14.dp, end = 18.dp, top = 16.dp, bottom = 16.dp),
        verticalAlignment = Alignment.Top) {
        // Fixed width keeps the instruction column in the same place whatever the distance text
        // length. Long distances are ellipsized rather than pushing the text.
        Column(Modifier.width(70.dp), horizontalAlignment = Alignment.Start) {
            // An up arrow is shown until the first maneuver arrives. The text below shows the
            // calculating message for the same case.
            Text(m?.glyph ?: "↑", color = c.ac, style = archivo(30.0, 800), softWrap = false)
            Spacer(Modifier.height(4.dp))
            Text(distance, color = c.tx, style = mono(14.0, 700, -0.025), modifier = Modifier.width(70.dp),
                maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(kicker, color = c.tx5, style = mono(10.5, 600, 0.1), maxLines = 1, softWrap = false)
            Spacer(Modifier.height(5.dp))
            Text(m?.text ?: T("Rota hesaplanıyor…"), color = c.tx, style = archivo(18.0, 700),
                lineHeight = 24.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable private fun FloatingControls(session: NavSession, settings: NavSettings, onZoomIn: () -> Unit, onZoomOut: () -> Unit) {
    val c = localPalette.current
    // Shared size and shadow, so all round buttons match. Each button adds its own padding and
    // background around it.
    val fabBase = Modifier.size(46.dp).shadow(8.dp, CircleShape)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.End) {
        Box(Modifier.padding(end = 10.dp).then(fabBase).clip(CircleShape).background(c.surf2),
            contentAlignment = Alignment.Center) {
            Text(if (session.northUp) "▲" else "◉", color = c.ac, style = mono(17.0, 700), softWrap = false)
        }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.padding(end = 10.dp).then(fabBase).clip(CircleShape)
            .background(if (session.following) c.tx else c.surf2).clickable(onClick = { session.following = true }),
            contentAlignment = Alignment.Center) {
            Text("➤", color = if (session.following) c.bg else c.ok, style = mono(17.0, 700), softWrap = false)
        }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.padding(end = 10.dp).then(fabBase).clip(CircleShape).background(c.surf2)) {
            Box(Modifier.size(46.dp).clickable(onClick = { session.following = false; onZoomIn() }),
                contentAlignment = Alignment.Center) { Text("+", color = c.tx, style = mono(20.0, 600), softWrap = false) }
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.w10))
            Box(Modifier.size(46.dp).clickable(onClick = { session.following = false; onZoomOut() }),
                contentAlignment = Alignment.Center) { Text("−", color = c.tx, style = mono(20.0, 600), softWrap = false) }
        }
        if (!settings.safetyReportEnabled && session.phase == Phase.Navigating) {
            Spacer(Modifier.height(12.dp))
            Box(Modifier.padding(end = 10.dp).size(44.dp).shadow(0.dp, CircleShape).clip(CircleShape)
                .background(c.surf).border(1.dp, c.w20, CircleShape).clickable(onClick = session::reportHazard),
                contentAlignment = Alignment.Center) { Text("⚠", color = c.wn, style = mono(18.0, 600), softWrap = false) }
        }
    }
}

@Composable private fun ErrorOverlay(title: String, message: String, onRetry: () -> Unit) {
    val c = localPalette.current
    // A 72% opaque background keeps the map faintly visible behind the error card.
    Box(Modifier.fillMaxSize().background(c.bg.copy(0.72f)), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(24.dp).clip(RoundedCornerShape(M.rCardLg))
            .background(c.surf).border(1.dp, c.w14, RoundedCornerShape(M.rCardLg)).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("⚠", color = c.dg, style = mono(28.0, 700), softWrap = false)
            Text(title, color = c.tx, style = archivo(17.0, 700), modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center)
            // The message holds the error, the destination coordinates and the address on separate
            // lines. It is capped at six lines so a long error cannot push the retry button off
            // the card.
            Text(message, color = c.tx4, style = mono(11.0, 500), modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                textAlign = TextAlign.Center, lineHeight = 16.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
            Box(Modifier.clip(RoundedCornerShape(12.dp)).background(c.tx).clickable(onClick = onRetry).height(44.dp)
                .padding(horizontal = 22.dp), contentAlignment = Alignment.Center) {
                Text(T("Tekrar dene"), color = c.bg, style = archivo(12.0, 700), softWrap = false)
            }
        }
    }
}
