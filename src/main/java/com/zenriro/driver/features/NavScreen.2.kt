package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.Demo
import com.zenriro.driver.domain.NavConfig
import com.zenriro.driver.domain.NavLeg
import com.zenriro.driver.domain.NavMapStyle
import com.zenriro.driver.domain.NavSettingsStore
import com.zenriro.driver.domain.Notif
import com.zenriro.driver.domain.TripRules
import com.zenriro.driver.features.nav.GeoPoint
import com.zenriro.driver.features.nav.NavMapView
import com.zenriro.driver.features.nav.NavSession
import kotlinx.coroutines.delay

/**
 * Uygulama içi navigasyon ekranı.
 *
 * Hiyerarşi: harita tam ekran, üstte
 * - geri butonu (Şimdi) + durum etiketi
 * - Manevra kartı (yalnızca navigasyon sırasında)
 * - Hata kartı, rota seçici veya alt panel
 *
 * Harita modu gece/gündüz/otomatik.
 */
@Composable
private fun InAppNavigation(state: DriverState, delivery: Delivery) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // This is a snapshot read on each recomposition. The session gets later changes through
    // applySettings below.
    val settings = NavSettingsStore.state.value
    // Remembered once, so the session outlives recompositions and keeps the context and scope from
    // the first composition.
    val session = remember { NavSession(ctx, scope) }
    // alt panel daraltılmış mı
    var collapsed by remember { mutableStateOf(false) }
    // harita kullanıcıyı takip ediyor mu
    var following by remember { mutableStateOf(true) }
    // alt panel için 15 sn'de bir yenilenen saat
    var now by remember { mutableStateOf(System.currentTimeMillis()) }

    LaunchedEffect(Unit) {
        while (true) {
            // The loop ends only when the composable leaves and its effect is cancelled.
            delay(15_000)
            now = System.currentTimeMillis()
        }
    }

    // Keyed on delivery.id, so another delivery rewires the callbacks and starts a fresh session.
    // Each callback captures the id of its own run.
    LaunchedEffect(delivery.id) {
        session.onArrive = { del -> state.arriveFromNavigation(delivery.id, del) }
        session.onNote = { text -> state.push(Notif.Kind.SYS, T("Navigasyon"), text) }
        session.onTelemetry = { state.telemetryTick() }
        session.onLegDecided = { leg -> state.setNavLeg(delivery.id, leg) }
        // Simülasyon varsa konum simüle edilen noktadan gelir.
        state.navFixOverride = { session.simFix()?.let { f -> f.lat to f.lon } }
        // Yolculuk açık değilse başlat; konum paylaşımı açıksa canlı konumu başlat.
        if (!TripRules.isOn(state.trip(delivery.id))) state.startTrip(delivery.id)
        // Live location only starts when sharing is on, with telemetrySeconds as the interval.
        // Nothing here stops it.
        if (state.cfg.shareLocation) state.location.start(state.cfg.telemetrySeconds)
        // Navigasyon oturumunu yolculuğun mevcut ayağıyla başlat
        session.start(delivery, settings, state.lang, state.trip(delivery.id).leg)
    }
    // This also runs right after the first launch, sending the same settings that start() already
    // received.
    LaunchedEffect(settings) { session.applySettings(settings) }
    // Yolculuk depo ayağını tamamlayınca oturumu bilgilendir
    val leg = state.trips[delivery.id]?.leg
    // The leg is null while no trip exists. Only a change to DEPOT_DONE tells the session, once
    // per change of the value.
    LaunchedEffect(leg) { if (leg == NavLeg.DEPOT_DONE) session.depotDone() }

    // Navigasyon sürerken ekran açık kalır
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            // Dropping the override returns location to the real fix after this screen leaves,
            // before the session stops.
            state.navFixOverride = null
            session.stop()
        }
    }

    // Navigasyon sırasında 10 sn sonra alt paneli daralt
    LaunchedEffect(session.phase) {
        // Any phase other than Navigating expands the panel immediately. A phase change cancels a
        // pending 10 s delay.
        if (session.phase != NavSession.Phase.Navigating) collapsed = false
        else { delay(10_000); if (session.phase == NavSession.Phase.Navigating) collapsed = true }
    }
    // Kullanıcı haritayı kaydırdıktan recenterSeconds sonra takibe dön
    LaunchedEffect(following) { if (!following) { delay(settings.recenterSeconds * 1000L); following = true } }

    // AUTO follows the palette: the map is dark whenever the palette is not light.
    val dark = when (settings.mapStyle) {
        NavMapStyle.NIGHT -> true; NavMapStyle.DAY -> false; NavMapStyle.AUTO -> !p.isLight
    }
    // Hedef: depo aşamasında çıkış noktası, aksi halde teslimat yeri (koordinat yoksa null)
    val dest = when {
        session.stage == NavSession.Stage.TO_DEPOT -> GeoPoint(Demo.origin.lat, Demo.origin.lon)
        // A point at exactly 0,0 counts as missing coordinates, so no destination is drawn.
        delivery.lat == 0.0 && delivery.lon == 0.0   -> null
        else -> GeoPoint(delivery.lat, delivery.lon)
    }

    Box(Modifier.fillMaxSize().background(p.inset), contentAlignment = Alignment.TopStart) {
        // — Harita
        NavMapView(
            styleUrl = NavConfig.styleURL(dark),
            coords = session.route?.points ?: emptyList(),
            destination = dest,
            here = session.here,
            following = following && session.phase == NavSession.Phase.Navigating,
            accent = p.ac,
            traffic = p.w24,
            modifier = Modifier.fillMaxSize(),
            onUserGesture = { following = false },
        )

        Column(
            Modifier.fillMaxSize().statusBarsPadding(),
        ) {
            // — Üst satır: geri butonu + durum etiketi
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                BackPill(T("Şimdi")) {
                    state.screen = DriverScreen.HOME
                }
                Spacer(Modifier.weight(1f))
                StatusChipFor(session, state, delivery)
            }

            // — Manevra kartı (yalnızca navigasyon sırasında)
            if (session.phase == NavSession.Phase.Navigating) ManeuverCard(session, settings)

            // Pushes the error, chooser or bottom panel to the bottom edge.
            Spacer(Modifier.weight(1f))

            // — Başarısız: hata kartı
            if (session.isFailed) ErrorCard(state, delivery, session)
            // — Seçici: rota seçimi
            else if (session.phase == NavSession.Phase.Choosing) ChooserCard(state, delivery, session)
            else {
                // The panel can collapse or expand itself through this callback. The 10 s rule
                // above can override it again.
                BottomPanel(state, delivery, session, settings, now, collapsed) { collapsed = it }
            }
        }
    }
}
