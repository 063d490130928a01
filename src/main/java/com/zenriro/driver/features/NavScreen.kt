/*
 * Renders the driver's navigation flow for one job, either as an in-app truck map or as an
 * external screen that hands the job to another navigation app. NavScreen picks the current job,
 * falling back to the selected one, and chooses between the two by a config flag. InAppNavigation
 * owns one NavSession for its lifetime: it wires the session's callbacks into DriverState, feeds
 * it settings and the trip's leg, and stops it on disposal. The child cards read the session's
 * phase, stage and distances, and call session methods in response to taps. NavSettingsSection and
 * FieldRow edit the same NavSettingsStore that the navigation screens read.
 */
package com.zenriro.driver.features

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.Permissions
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.Palette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.app.theme.trUpper
import com.zenriro.driver.designsystem.Divider
import com.zenriro.driver.designsystem.EmptyState
import com.zenriro.driver.designsystem.SettingsControl
import com.zenriro.driver.designsystem.SettingsRow
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.Demo
import com.zenriro.driver.domain.NavConfig
import com.zenriro.driver.domain.NavDistanceUnit
import com.zenriro.driver.domain.NavErrorText
import com.zenriro.driver.domain.NavField
import com.zenriro.driver.domain.NavLeg
import com.zenriro.driver.domain.NavMapStyle
import com.zenriro.driver.domain.NavSettings
import com.zenriro.driver.domain.NavSettingsStore
import com.zenriro.driver.domain.NavUnits
import com.zenriro.driver.domain.NavigationCosting
import com.zenriro.driver.domain.Notif
import com.zenriro.driver.domain.Trip
import com.zenriro.driver.domain.TripRules
import com.zenriro.driver.domain.TruckNav
import com.zenriro.driver.domain.TruckNavApp
import com.zenriro.driver.domain.haversineM
import com.zenriro.driver.features.nav.GeoPoint
import com.zenriro.driver.features.nav.NavMapView
import com.zenriro.driver.features.nav.NavSession
import com.zenriro.driver.features.nav.NavSession.Phase
import com.zenriro.driver.features.nav.NavSession.Stage
import kotlin.math.abs
import kotlinx.coroutines.delay

// Shows in-app or external navigation for the current (or selected) job,
// or an empty state when there is none.
@Composable
fun NavScreen(app: DriverState) {
    // The store is initialised with the context before anything below reads
    // NavSettingsStore.state, and this happens again on every recomposition of this screen.
    val context = LocalContext.current
    NavSettingsStore.init(context)
    val p = LocalPalette.current
    // An active job takes precedence over the selected one, so the selection is used only when
    // there is no active job.
    val job = app.curJob ?: app.selected

    // With neither job there is nothing to route to, so only a back row and an empty state are
    // shown, and the function returns before either navigation variant is built.
    if (job == null) {
        Column(modifier = Modifier.fillMaxSize().background(p.bg).statusBarsPadding().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BackRow(T("Şimdi")) { app.screen = DriverScreen.HOME }
            Spacer(Modifier.height(16.dp))
            EmptyState(title = T("Navigasyon"), body = T("Açık iş yok · panodan bir ilan kabul edin."))
        }
        return
    }
    // The choice is made on every recomposition, so switching the config flag swaps the variant.
    // Leaving InAppNavigation runs its dispose step, which stops the session.
    if (app.cfg.inAppNav) InAppNavigation(app, job) else ExternalNavScreen(app, job)
}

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
    // Palette colours feed both the UI and the AUTO map style decision below.
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // This reads the store's state value during composition, so a settings change recomposes this
    // screen and relaunches the settings-keyed effect with the new value.
    val settings = NavSettingsStore.state.value
    // The session is remembered and built with this composition's coroutine scope, so it survives
    // recomposition and its work ends with the composition. It is stopped in the dispose step
    // below.
    val session = remember { NavSession(ctx, scope) }
    // alt panel daraltılmış mı
    var collapsed by remember { mutableStateOf(false) }
    // harita kullanıcıyı takip ediyor mu
    var following by remember { mutableStateOf(true) }
    // alt panel için 15 sn'de bir yenilenen saat
    var now by remember { mutableStateOf(System.currentTimeMillis()) }

    // This refreshes the wall-clock time that the ETA texts are computed from. The loop runs until
    // the composable leaves composition, which cancels the effect's coroutine.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            now = System.currentTimeMillis()
        }
    }

    // Keyed on delivery.id, so another delivery rewires the callbacks; start() only restarts an
    // Idle or Failed session.
    // Each callback captures the id of its own run.
    LaunchedEffect(delivery.id) {
        // An arrival hands the remaining distance in metres to DriverState for this delivery's id,
        // so DriverState records the arrival and not the session.
        session.onArrive = { remainingM -> state.arriveFromNavigation(delivery.id, remainingM) }
        session.onNote = { text -> state.push(Notif.Kind.SYS, T("Navigasyon"), text) }
        session.onTelemetry = { state.telemetryTick() }
        session.onLegDecided = { leg -> state.setNavLeg(delivery.id, leg) }
        // Simülasyon varsa konum simüle edilen noktadan gelir.
        state.navFixOverride = { session.simFix()?.let { f -> f.lat to f.lon } }
        // Yolculuk açık değilse başlat; konum paylaşımı açıksa canlı konumu başlat.
        if (!TripRules.isOn(state.trip(delivery.id))) state.startTrip(delivery.id)
        // Live location is started only when sharing is enabled, with the configured telemetry
        // interval in seconds.
        if (state.cfg.shareLocation) state.location.start(state.cfg.telemetrySeconds)
        // Navigasyon oturumunu yolculuğun mevcut ayağıyla başlat
        session.start(delivery, settings, state.lang, state.trip(delivery.id).leg)
    }
    // The key is the whole settings value, so a change to any field relaunches this effect and
    // hands the complete settings to the session, including a mute flag written by the mute pill.
    LaunchedEffect(settings) { session.applySettings(settings) }
    // Yolculuk depo ayağını tamamlayınca oturumu bilgilendir
    val leg = state.trips[delivery.id]?.leg
    // The leg is null while no trip exists. Only a change to DEPOT_DONE tells the session, once
    // per change of the value. Depoya varış da ayağı DEPOT_DONE yapar; tutanak gönderilmeden depo
    // paneli kalır.
    LaunchedEffect(leg) { if (leg == NavLeg.DEPOT_DONE && state.loading(delivery.id).sent) session.depotDone() }

    // Navigasyon sürerken ekran açık kalır
    DisposableEffect(Unit) {
        // The view flag keeps the display awake while this composable is in composition. The
        // dispose step clears it again.
        view.keepScreenOn = true
        // Each step reverses one effect of the navigation screen when it leaves composition.
        onDispose {
            view.keepScreenOn = false
            state.navFixOverride = null
            session.stop()
        }
    }

    // Navigasyon sırasında 10 sn sonra alt paneli daralt
    LaunchedEffect(session.phase) {
        // A phase change relaunches this effect and cancels a pending delay. Leaving Navigating
        // always expands the panel. Entering it collapses the panel after 10 s, but only if the
        // phase is still Navigating when the delay ends. For example, Navigating at t=0 gives a
        // collapsed panel at t=10 s. If the driver expands it again, it stays open until the next
        // phase change.
        if (session.phase != NavSession.Phase.Navigating) collapsed = false
        else { delay(10_000); if (session.phase == NavSession.Phase.Navigating) collapsed = true }
    }
    // Kullanıcı haritayı kaydırdıktan recenterSeconds sonra takibe dön
    LaunchedEffect(following) { if (!following) { delay(settings.recenterSeconds * 1000L); following = true } }

    // AUTO follows the app palette: a non-light palette gives the dark map style, and NIGHT and
    // DAY force it either way.
    val dark = when (settings.mapStyle) {
        NavMapStyle.NIGHT -> true; NavMapStyle.DAY -> false; NavMapStyle.AUTO -> !p.isLight
    }
    // Hedef: depo aşamasında çıkış noktası, aksi halde teslimat yeri (koordinat yoksa null)
    val dest = when {
        // While heading to the depot, the marker is the fixed origin point. Otherwise a delivery
        // at exactly 0,0 counts as having no coordinates and gets no destination marker.
        session.stage == NavSession.Stage.TO_DEPOT -> GeoPoint(Demo.origin.lat, Demo.origin.lon)
        delivery.lat == 0.0 && delivery.lon == 0.0   -> null
        else -> GeoPoint(delivery.lat, delivery.lon)
    }

    // The map fills the box, and the overlay column is drawn on top of it. The camera follows the
    // user only while following is true and the phase is Navigating. A map gesture clears
    // following, and the recenter effect sets it back after the configured number of seconds.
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

        // Status-bar padding keeps the top row clear of the system bar. The weighted spacer inside
        // pushes the failure, chooser or bottom panel to the bottom of the screen.
        Column(
            Modifier.fillMaxSize().statusBarsPadding(),
        ) {
            // — Üst satır: geri butonu + durum etiketi
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // This pill only switches the screen. The session is stopped by the dispose step
                // when this composable leaves composition.
                BackPill(T("Şimdi")) {
                    state.screen = DriverScreen.HOME
                }
                Spacer(Modifier.weight(1f))
                // The chip reads the session's state on its own, so this row needs no extra state
                // from this screen.
                StatusChipFor(session, state, delivery)
            }

            // — Manevra kartı (yalnızca navigasyon sırasında)
            if (session.phase == NavSession.Phase.Navigating) ManeuverCard(session, settings)

            // This spacer takes all the free height between the top content and the bottom card.
            Spacer(Modifier.weight(1f))

            // — Başarısız: hata kartı
            if (session.isFailed()) ErrorCard(state, delivery, session)
            // — Seçici: rota seçimi
            else if (session.phase == NavSession.Phase.Choosing) ChooserCard(state, delivery, session)
            else {
                // BottomPanel does not own the collapsed flag. It reports changes through this
                // setter, so the auto-collapse effect and manual taps write the same state.
                BottomPanel(state, delivery, session, settings, now, collapsed) { collapsed = it }
            }
        }
    }
}

/**
 * Draws the distance to the next turn, its instruction and, if known, the one after it. When the
 * session has no current maneuver, the early return below draws nothing.
 */
@Composable
private fun ManeuverCard(session: NavSession, settings: NavSettings) {
    val p = LocalPalette.current
    val m = session.currentManeuver ?: return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(M.rCard)).background(p.surf)
            .border(1.dp, p.w12, RoundedCornerShape(M.rCard))
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // The distance is formatted in the unit chosen in settings, so changing the unit changes
        // the text on the next recomposition.
        Text(NavUnits.distanceText(session.distanceToManeuverM, settings.units),
            color = p.tx, style = mono(30.0, 700, -0.02))
        Spacer(Modifier.height(4.dp))
        // Long instructions are cut to three lines with an ellipsis, so the card cannot grow over
        // the map.
        Text(m.instruction, color = p.tx2, style = archivo(17.0, 600), maxLines = 3, overflow = TextOverflow.Ellipsis)
        // The follow-up maneuver is optional. Without it, the divider and the "then" line are left
        // out.
        val next = session.nextManeuver
        if (next != null) {
            Spacer(Modifier.height(8.dp))
            Divider()
            Spacer(Modifier.height(8.dp))
            // The next instruction is cut to one line and joined to the "then" label with a middle
            // dot.
            Text(T("sonra") + " \u00B7 " + next.instruction, color = p.tx5, style = archivo(12.5, 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Builds a single-line label and tone for the top-right chip from the session and settings.
 */
@Composable
private fun StatusChipFor(session: NavSession, state: DriverState, d: Delivery) {
    val p = LocalPalette.current
    // The store is read here too, because the simulation label depends on settings that the
    // session does not expose.
    val settings = NavSettingsStore.state.value
    // The first matching branch wins, so phase states outrank failure, failure outranks
    // recalculating, and the stage, simulation and live labels show only when no earlier condition
    // holds.
    val (text, tone) = when {
        session.phase == NavSession.Phase.Locating -> T("KONUM ALINIYOR…") to p.wn
        session.phase == NavSession.Phase.Geocoding -> T("ADRES ÇÖZÜLÜYOR…") to p.wn
        session.phase == NavSession.Phase.Routing -> T("TIR ROTASI HESAPLANIYOR…") to p.wn
        session.phase == NavSession.Phase.Choosing -> T("GÜZERGÂH SEÇİMİ") to p.wn
        session.phase == NavSession.Phase.AtDepot -> T("DEPODA · YÜKLEME") to p.wn
        session.phase == NavSession.Phase.Arrived -> T("VARDI") to p.ac
        session.isFailed() -> T("ROTA YOK") to p.dg
        session.recalculating -> T("ROTA YENİDEN HESAPLANIYOR…") to p.wn
        session.stage == NavSession.Stage.TO_DEPOT -> T("1/2 · DEPOYA") to p.wn
        session.stage == NavSession.Stage.TO_DELIVERY -> T("2/2 · TESLİME") to p.ac
        settings.simulate -> T("SİMÜLASYON") to p.tp
        else -> "${d.id} · " + T("CANLI") to p.ac
    }
    // The text is upper-cased with trUpper, and this also applies to the delivery id in the live
    // label.
    Text(text.trUpper(), color = tone, style = mono(11.0, 600, 0.1), maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(M.rChip)).background(p.surf)
            .padding(horizontal = 10.dp, vertical = 6.dp))
}

// Bottom panel of the navigation screen: switches between the arrived, depot, collapsed and full driving layouts.
@Composable private fun BottomPanel(state: DriverState, delivery: Delivery, session: NavSession, settings: NavSettings,
    now: Long, collapsed: Boolean, setCollapsed: (Boolean) -> Unit) {
    // Chooses one of four layouts, in this order: arrived, at depot, collapsed strip, full panel.
    val c: Palette = LocalPalette.current
    // The collapsed strip and the ETA and distance values are available only while navigating. In
    // other phases the values show as dashes.
    val navigating = session.phase == Phase.Navigating
    // The first leg of a two-leg route names the depot. Otherwise the customer's short name is
    // shown.
    val destination = if (session.stage == Stage.TO_DEPOT) T("Merkay deposu · yükleme") else delivery.custShort
    Column(Modifier.fillMaxWidth().padding(10.dp).clip(RoundedCornerShape(M.rCard)).background(c.bg)
        .border(1.dp, c.w12, RoundedCornerShape(M.rCard)).navigationBarsPadding().padding(16.dp)) {
        // The arrived and at-depot phases replace the whole panel, and the collapsed flag does not
        // apply to them.
        if (session.phase == Phase.Arrived) {
            ArrivedPanel(state, delivery)
        } else if (session.phase == Phase.AtDepot) {
            DepotPanel(state, delivery, session, settings)
        } else if (collapsed && navigating) {
            // Tapping anywhere on the strip expands the panel through the setter.
            Row(Modifier.fillMaxWidth().clickable { setCollapsed(false) }, verticalAlignment = Alignment.CenterVertically) {
                // The ETA is computed from the clock value refreshed every 15 s plus the session's
                // remaining minutes, so the shown time can lag by up to that interval.
                Text(TripRules.etaText(now, session.remainingMinutes), color = c.tx, style = mono(20.0, 700))
                Spacer(Modifier.width(8.dp))
                Text("·", color = c.tx6, style = mono(14.0, 500))
                Spacer(Modifier.width(8.dp))
                Text(NavUnits.distanceText(session.remainingM, settings.units), color = c.tx2, style = mono(15.0, 600))
                Spacer(Modifier.weight(1f))
                // A fixed width keeps a long destination name from pushing the ETA and distance
                // off the row.
                Text(destination, modifier = Modifier.width(140.dp), color = c.tx5, style = mono(12.0, 500),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(10.dp))
                Text("⌃", color = c.tx3, style = archivo(15.0, 700))
            }
        } else {
            // The hide button appears only while navigating, because the strip can only be shown
            // in that phase.
            if (navigating) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Text(T("Gizle") + " ⌄", modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(c.surf3)
                        .clickable { setCollapsed(true) }.padding(horizontal = 12.dp, vertical = 7.dp),
                        color = c.tx4, style = archivo(12.0, 600))
                }
                Spacer(Modifier.height(8.dp))
            }
            // The left column holds the leg kicker and the ETA. The right column holds the
            // remaining distance, the duration and the destination, aligned to the bottom.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    Text(legKicker(session), color = c.tx5, style = mono(10.5, 600, 0.1))
                    Spacer(Modifier.height(4.dp))
                    Text(if (navigating) TripRules.etaText(now, session.remainingMinutes) else "—", color = c.tx,
                        style = mono(38.0, 700, -0.035), maxLines = 1)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(T("KALAN"), color = c.tx5, style = mono(10.5, 600, 0.1))
                    Spacer(Modifier.height(4.dp))
                    Text(if (navigating) NavUnits.distanceText(session.remainingM, settings.units) else "—", color = c.tx,
                        style = mono(22.0, 700), maxLines = 1)
                    // While not navigating, only the destination is shown, without the duration
                    // prefix.
                    Text(if (navigating) TripRules.durationText(session.remainingMinutes) + " · " + destination else destination,
                        color = c.tx4, style = mono(11.5, 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This pill has a larger weight, so the recalculate action gets the widest slot of
                // the three.
                SmallPill(T("Rotayı yeniden hesapla"), Modifier.weight(1.4f)) { session.recalculate() }
                // A muted session turns the label into the warning colour, and an unmuted one uses
                // the accent colour.
                SmallPill(T(if (session.muted) "Ses kapalı" else "Ses açık"), Modifier.weight(1f),
                    if (session.muted) c.wn else c.ac) {
                    // toggleMute returns the new value, and the store is updated with it directly.
                    // The settings effect above then applies the stored settings, muted included.
                    val muted = session.toggleMute()
                    NavSettingsStore.update { it.copy(muted = muted) }
                }
                // This stops the session at once and then leaves. The dispose step stops it again
                // when the screen leaves composition.
                SmallPill(T("Kapat"), Modifier.weight(0.8f)) {
                    session.stop()
                    state.screen = DriverScreen.HOME
                }
            }
            Spacer(Modifier.height(8.dp))
            // Attribution line for the map and routing data, kept to a single line.
            Text("© OpenStreetMap · OpenFreeMap · Valhalla", color = c.tx6, style = mono(9.5, 500), maxLines = 1)
        }
    }
}

/**
 * Kicker above the ETA. The when covers all three stages, so adding a stage requires a branch
 * here.
 */
private fun legKicker(session: NavSession): String = when (session.stage) {
    NavSession.Stage.TO_DEPOT -> T("1. DURAK · DEPOYA VARIŞ")
    NavSession.Stage.TO_DELIVERY -> T("2. DURAK · TESLİME VARIŞ")
    NavSession.Stage.SINGLE -> T("TAHMİNİ VARIŞ")
}

/**
 * Depoda yükleme paneli: tutanak doldurulmadıysa tutanağa, doldurulduysa
 * teslim noktasına devam ettirir.
 */
@Composable
private fun DepotPanel(state: DriverState, delivery: Delivery,
                       session: NavSession, settings: NavSettings) {
    // Shown while the session is in the AtDepot phase. The primary action depends on whether the
    // loading report has been sent.
    val pal = LocalPalette.current
    // The second-leg figure is a straight-line distance from the origin point to the delivery, not
    // a routed one, which is why it is shown with a tilde.
    val legM = haversineM(Demo.origin.lat, Demo.origin.lon,
        delivery.lat, delivery.lon)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
       horizontalAlignment = Alignment.Start) {
            Text(T("DEPODASINIZ · YÜKLEME"), color = pal.wn,
                style = mono(10.5, 600, 0.10))
            Spacer(Modifier.height(8.dp))
            Text(T("Merkay deposu · palet yüklemesi bitince teslim noktasına yeni rota kurulur."),
                color = pal.tx, style = archivo(14.0, 600))
            Spacer(Modifier.height(6.dp))
            Text(T("2. bacak") + " · ${delivery.custShort} · ~${NavUnits.distanceText(legM, settings.units)}",
                color = pal.tx4, style = mono(12.0, 500), maxLines = 1)
            Spacer(Modifier.height(16.dp))
            // If the report is unsent, the driver is sent to the loading form. Once it is sent,
            // the next button starts the delivery leg directly. The leg-keyed effect in
            // InAppNavigation also calls depotDone when the leg is DEPOT_DONE and the report is
            // sent.
            if (!state.loading(delivery.id).sent) {
                PrimaryPill(T("Yükleme tutanağını doldurun"),
                    onClick = { state.openLoading() })
                Spacer(Modifier.height(6.dp))
                Text(T("Yükleme tutanağı · zemin, yükleme, mühür"),
                    color = pal.tx5, style = mono(11.0, 500), maxLines = 1)
            } else {
                PrimaryPill(T("Yükleme tamamlandı · teslime devam"),
                    onClick = { session.continueToDelivery() })
            }
            Spacer(Modifier.height(10.dp))
            // Closing stops the session and returns home. The depot state lives in the session and
            // the trip, not in this panel.
            SecondaryPill(T("Kapat"), onClick = {
                session.stop(); state.screen = DriverScreen.HOME
            })
    }
}

/**
 * Shown when the driver has reached the delivery point: go on to the report or close.
 */
@Composable
private fun ArrivedPanel(
    state: DriverState,
    delivery: Delivery,
) {
    // Shown when the session's phase is Arrived.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = T("TESLİM NOKTASINDASINIZ"),
            color = LocalPalette.current.ac,
            style = mono(10.5, 600, tracking = 0.10),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = delivery.custShort,
            color = LocalPalette.current.tx,
            style = archivo(22.0, 700, tracking = -0.02),
        )
        Spacer(Modifier.height(14.dp))
        // The report opens at the first step that is not yet done, as worked out by TripRules from
        // this delivery's step flags. A partly finished report therefore resumes where it stopped.
        PrimaryPill(
            title = T("Tutanağa geç"),
            onClick = {
                state.openPOD(TripRules.firstOpenStep(state.stepFlags(delivery)))
            },
        )
        Spacer(Modifier.height(10.dp))
        // Close only changes the screen. It leaves the session to the dispose step.
        SecondaryPill(
            title = T("Kapat"),
            onClick = { state.screen = DriverScreen.HOME },
        )
    }
}

/**
 * Lets the driver choose between going to the depot first or straight to the delivery point.
 */
@Composable
private fun ChooserCard(state: DriverState, delivery: Delivery, session: NavSession) {
    // Only the distance unit is read from the store, and only for formatting the two route
    // distances.
    val units = NavSettingsStore.state.value.units
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(10.dp)
                .clip(RoundedCornerShape(M.rCard))
                .background(LocalPalette.current.bg)
                .border(
                    1.dp,
                    LocalPalette.current.wn.copy(alpha = 0.35f),
                    RoundedCornerShape(M.rCard),
                )
                .navigationBarsPadding()
                .padding(20.dp),
    ) {
        Text(
            text = T("GÜZERGÂH SEÇİMİ"),
            color = LocalPalette.current.wn,
            style = mono(10.5, 600, tracking = 0.10),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = T("Nereye gidiyorsunuz?"),
            color = LocalPalette.current.tx,
            style = archivo(17.0, 700),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text =
                T(
                    "Yükünüz depodaysa önce depoya gidin; rota iki bacak olarak kurulur " +
                        "ve depoda yükleme bitince ikinci bacak başlar.",
                ),
            color = LocalPalette.current.tx5,
            style = archivo(12.5, 500),
        )
        Spacer(Modifier.height(18.dp))
        // Each option shows its own distance from the session, and choosing one calls
        // session.choose with the matching viaDepot flag.
        PrimaryPill(
            title =
                T("Önce depoya · yükleme") + " · " +
                    NavUnits.distanceText(session.depotDistanceM, units),
            onClick = { session.choose(viaDepot = true) },
        )
        Spacer(Modifier.height(10.dp))
        SecondaryPill(
            title =
                T("Doğrudan teslim noktasına") + " · " + delivery.custShort + " · " +
                    NavUnits.distanceText(session.directDistanceM, units),
            onClick = { session.choose(viaDepot = false) },
        )
        Spacer(Modifier.height(10.dp))
        // Leaving the chooser stops the session before returning home, so no pending choice is
        // kept.
        SecondaryPill(
            title = T("Kapat"),
            onClick = {
                session.stop()
                state.screen = DriverScreen.HOME
            },
        )
    }
}

// Card shown when navigation fails to start, with retry and fallback actions.
@Composable
private fun ErrorCard(state: DriverState, job: Delivery, session: NavSession) {
    // Classifies the session's failure message and offers matching recovery actions plus external
    // fallbacks.
    val palette = LocalPalette.current
    val ctx = LocalContext.current
    // Without a failure message the card draws nothing, even when called.
    val error = session.failureMessage ?: return
    // The coverage and permission checks and the display text all come from the same raw message,
    // so they stay consistent with each other.
    val coverage = NavErrorText.isCoverageMessage(error)
    val needsPermission = NavErrorText.isPermissionMessage(error)
    val errorText = NavErrorText.display(error)
    val nav = state.truckApp()
    // The card scrolls vertically because the explanation and up to six pills can be taller than
    // the space above the navigation bar.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clip(RoundedCornerShape(M.rCard))
            .background(palette.bg)
            .border(1.dp, palette.dg.copy(alpha = 0.35f), RoundedCornerShape(M.rCard))
            .navigationBarsPadding()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(T("NAVİGASYON BAŞLATILAMADI"), color = palette.dg, style = mono(10.5, 600, 0.1))
        Spacer(Modifier.height(10.dp))
        Text(
            errorText,
            color = palette.tx,
            style = archivo(14.0, 600),
        )
        // Branch order matters. A permission message wins first. A coverage message offers
        // simulation only when simulation is not already on. Every other case gets a single retry.
        if (needsPermission) {
            Spacer(Modifier.height(10.dp))
            Text(
                T("Konum izni sistem ayarındadır. İzin verdikten sonra Tekrar dene'ye dokunun."),
                color = palette.tx5,
                style = archivo(12.5, 500),
            )
            Spacer(Modifier.height(16.dp))
            PrimaryPill(T("İzin ver")) {
                // The permission launcher is optional, and nothing happens when it has not been
                // set.
                Permissions.requestLocation?.invoke()
            }
            Spacer(Modifier.height(10.dp))
            SecondaryPill(T("Tekrar dene")) { session.retry() }
        } else if (coverage && !NavSettingsStore.state.value.simulate) {
            Spacer(Modifier.height(10.dp))
            Text(
                T("Bulunduğunuz konum sunucu haritasının dışında; uygulama yalnız ABD içinde gerçek rota hesaplar. Test için sürüşü Merkay deposundan simüle edebilirsiniz."),
                color = palette.tx5,
                style = archivo(12.5, 500),
            )
            Spacer(Modifier.height(16.dp))
            PrimaryPill(T("Depodan simüle et")) {
                // The store is updated first, then the updated settings are read back with
                // getCurrent. The simulated retry therefore gets simulate=true without waiting for
                // a recomposition.
                NavSettingsStore.update { it.copy(simulate = true) }
                session.retrySimulated(NavSettingsStore.getCurrent())
            }
            Spacer(Modifier.height(10.dp))
            SecondaryPill(T("Tekrar dene")) { session.retry() }
        } else {
            Spacer(Modifier.height(16.dp))
            PrimaryPill(T("Tekrar dene")) { session.retry() }
        }
        Spacer(Modifier.height(10.dp))
        // The two fallback pills are always shown, whatever the error kind: open the job in the
        // configured truck app, or in the backup map.
        SecondaryPill(T("%s ile aç", nav.appName)) { ctx.openTruckApp(nav, job) }
        Spacer(Modifier.height(10.dp))
        SecondaryPill(T("%s ile aç", "Google Maps")) { ctx.openBackupMap(state, job) }
        Spacer(Modifier.height(10.dp))
        SecondaryPill(T("Kapat")) {
            session.stop()
            state.screen = DriverScreen.HOME
        }
    }
}

// Lays out the external navigation screen: a scrollable header with the app name and the
// delivery details, then the navigation actions and a hint.
@Composable
private fun ExternalNavScreen(state: DriverState, delivery: Delivery) {
    // Read-only summary of the job with buttons that start the trip and hand off to other apps. No
    // NavSession is created here.
    val p = LocalPalette.current
    val context = LocalContext.current
    val settings = NavSettingsStore.state.value
    // The truck app is chosen from the navEngine config: value 1 picks one app, and any other
    // value picks the other.
    val truckApp = state.truckApp()

    // The trip is read once per composition and passed to the start button's handler, which checks
    // whether the trip is already on.
    val trip = state.trip(delivery.id)

    Column(
        Modifier.fillMaxSize().background(p.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(8.dp))
        BackRow(T("Şimdi"), onClick = { state.screen = DriverScreen.HOME })
        Spacer(Modifier.height(14.dp))
        Text(T("Navigasyon"), color = p.tx, style = archivo(28.0, 800, -0.02))
        Text("${truckApp.appName} · ${truckApp.note}", color = p.tx5, style = mono(11.5, 500))
        Spacer(Modifier.height(18.dp))

        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCardBig))
                .background(p.surf).padding(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(delivery.id, color = p.tx4, style = mono(12.5, 600))
            Spacer(Modifier.height(8.dp))
            Text(delivery.custShort, color = p.tx, style = archivo(22.0, 800, -0.01))
            Text(delivery.addrNoCountry, color = p.tx4, style = archivo(13.0, 500))
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // Height and length follow the settings' imperial flag, while weight is formatted
                // with the app's unit setting, so the chips can mix unit systems.
                InfoChip(NavUnits.heightText(settings.heightM, settings.imperialDistance))
                InfoChip(
                    NavUnits.weightText(settings.weightT, state.cfg.unit) +
                        " · ${settings.axleCount} " + T("aks")
                )
                InfoChip(NavUnits.lengthText(settings.lengthM, settings.imperialDistance))
            }
            Spacer(Modifier.height(16.dp))
            // Starts the trip if needed, then launches the truck app. If that fails, the app's
            // store page opens.
            PrimaryPill(T("%s ile sür", truckApp.appName), onClick = {
                startTripAndOpenTruckApp(trip, state, delivery, context, truckApp)
            })
            Spacer(Modifier.height(10.dp))
            SecondaryPill(T("%s ile aç", "Google Maps"), onClick = {
                context.openBackupMap(state, delivery)
            })
            Spacer(Modifier.height(10.dp))
            // This pill does not switch engines. It only posts a system notification telling the
            // driver where the setting lives.
            SecondaryPill(T("Uygulama içi haritayı kullan"), onClick = {
                state.push(Notif.Kind.SYS, T("Navigasyon"),
                    T("Uygulama içi rota için Gelişmiş ayarlardan navigasyon motorunu değiştirin."))
            })
        }
        Spacer(Modifier.height(14.dp))
        Text(TruckNav.advice, color = p.tx5, style = archivo(11.5, 400))
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Wraps the back pill in a full-width row so it sits at the start edge of the column.
 */
@Composable
private fun BackRow(label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackPill(label, onClick)
    }
}

/**
 * Pill-shaped back button with a chevron and a label. The whole pill is the click target.
 */
@Composable
private fun BackPill(label: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(p.surf)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("‹", color = p.tx3, style = archivo(16.0, 700))
        Spacer(Modifier.width(7.dp))
        Text(label, color = p.tx2, style = archivo(13.0, 600))
    }
}

/**
 * Single-line pill for the truck profile figures, shown in the horizontally scrolling row.
 */
@Composable
private fun InfoChip(text: String) {
    val p = LocalPalette.current
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(M.rChip))
            .background(p.surf2)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = p.tx3,
        maxLines = 1,
        style = mono(11.5, 600),
    )
}

/**
 * Starts the trip only if the snapshot says it is not on, so a tap on an already running trip only
 * relaunches the app.
 */
private fun startTripAndOpenTruckApp(
    trip: Trip,
    st: DriverState,
    job: Delivery,
    ctx: Context,
    app: TruckNavApp
) {
    if (!TripRules.isOn(trip)) st.startTrip(job.id)
    ctx.openTruckApp(app, job)
}

/** The truck-nav app picked by the configured nav engine (Copilot/Sygic). */
private fun DriverState.truckApp(): TruckNavApp =
    if (cfg.navEngine == 1) TruckNavApp.SYGIC else TruckNavApp.COPILOT

/** The truck-nav launch, on demand: open the logistics nav link; if the product
 *  isn't installed (or the link is unavailable) send the driver to its Play page. */
private fun Context.openTruckApp(nav: TruckNavApp, job: Delivery) {
    // The app may return no link for this job. In that case, or when no activity handles the link,
    // the store page opens instead.
    val url = nav.url(job.id, job.custShort, job.addr, job.lat, job.lon)
    if (url != null && open(url)) return
    open(nav.playStoreUrl)
}

/**
 * Returns false instead of throwing when the intent cannot be started, for example when no app
 * handles the URI. The new-task flag is needed because the caller may not be an Activity context.
 */
private fun Context.open(url: String): Boolean = runCatching {
    startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}.isSuccess

/** Fallback maps: Google Maps navigation if enabled, else a geo link, else a web map. */
private fun Context.openBackupMap(app: DriverState, job: Delivery) {
    // A job counts as having coordinates unless both latitude and longitude are exactly 0.0.
    val hasCoords = job.lat != 0.0 || job.lon != 0.0
    // With backupMaps set to 1 and coordinates present, the navigation link is pinned to the
    // Google Maps package. If that start fails, the code falls through to the generic links below.
    if (app.cfg.backupMaps == 1 && hasCoords) {
        val gm = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(TruckNav.googleNavigationUrl(job.lat, job.lon)),
        ).setPackage("com.google.android.apps.maps").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { startActivity(gm) }.isSuccess) return
    }
    // A geo link with a label is used when coordinates exist. Otherwise it is a geo search on the
    // address without the country.
    val url = if (hasCoords) TruckNav.geoUrl(job.lat, job.lon, job.custShort)
    else TruckNav.geoSearchUrl(job.addrNoCountry)
    // If no app takes the geo link, a web map URL is opened. Its start point is the live
    // coordinate text, or the origin address when that text is null.
    if (!open(url)) {
        val fromLabel = app.location.coordinateText ?: Demo.origin.addr
        open(TruckNav.webMapsUrl(fromLabel, job.addrNoCountry))
    }
}

/**
 * Fixed-height button for the bottom panel. The caller's modifier comes first, so weights apply.
 * The optional colour overrides only the text colour.
 */
@Composable
private fun SmallPill(title: String, modifier: Modifier = Modifier, color: Color? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    Box(
        modifier
            .height(46.dp)
            .clip(RoundedCornerShape(M.rMid))
            .background(p.surf2)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            title,
            style = archivo(12.5, 700),
            color = color ?: p.tx2,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Settings screen section for the truck profile and driving options. Each control writes a single
 * field through NavSettingsStore.update and copy.
 */
@Composable
fun NavSettingsSection(app: DriverState) {
    val context = LocalContext.current
    NavSettingsStore.init(context)
    val c = LocalPalette.current
    // The state is delegated, so this section recomposes on every store update and each control
    // shows the stored value.
    val s by NavSettingsStore.state
    // Holds the one numeric field that is open for editing. Opening another field closes the
    // previous one, and tapping the open field closes it.
    var editing by remember { mutableStateOf<NavField?>(null) }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(
            T("TIR PROFİLİ VE ROTA").trUpper(),
            color = c.tx4,
            style = mono(11.0, 600, 0.10),
        )
        Spacer(Modifier.height(10.dp))
        // Özet — aktif kısıtlar tek satırda
        Text(
            NavigationCosting.summary(s, app.cfg.unit),
            color = c.ac,
            style = mono(12.0, 600),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(10.dp))
        // Below are the dimension and weight rows. The axle segment maps index i to i+2 axles: for
        // example, 5 axles select index 3, and tapping index 3 stores 5. Stored counts outside
        // 2..7 are clamped for display only.
        Divider()

        // Üst sınır alanları — dokun, sayıyı gir
        listOf(NavField.HEIGHT, NavField.WIDTH, NavField.LENGTH, NavField.WEIGHT, NavField.AXLE_LOAD).forEach { f ->
            FieldRow(app, f, editing == f) { editing = if (editing == f) null else f }
        }

        // Aks sayısı — 2..7 adım
        SettingsRow(
            T("Aks sayısı"), T("çekici + dorse toplam aks"),
            control = SettingsControl.Segment(
                options = listOf("2", "3", "4", "5", "6", "7"),
                selected = (s.axleCount - 2).coerceIn(0, 5),
                onSelect = { i -> NavSettingsStore.update { it.copy(axleCount = i + 2) } },
            ),
        )
        // Each toggle row passes its stored flag to the control and writes back only that flag,
        // leaving the other settings untouched.
        SettingsRow(
            T("Tehlikeli madde"), T("hazmat · tünel ve köprü yasakları uygulanır"),
            control = SettingsControl.Toggle(s.hazmat) { v -> NavSettingsStore.update { it.copy(hazmat = v) } },
        )
        SettingsRow(
            T("Ücretli yoldan kaçın"), T("mümkünse ücretsiz güzergâh"),
            control = SettingsControl.Toggle(s.avoidTolls) { v -> NavSettingsStore.update { it.copy(avoidTolls = v) } },
        )
        SettingsRow(
            T("Otoyoldan kaçın"), T("kısıtlı otoyol kullanımı"),
            control = SettingsControl.Toggle(s.avoidHighways) { v -> NavSettingsStore.update { it.copy(avoidHighways = v) } },
        )
        SettingsRow(
            T("Feribottan kaçın"), T("karayolu güzergâhı tercih edilir"),
            control = SettingsControl.Toggle(s.avoidFerries) { v -> NavSettingsStore.update { it.copy(avoidFerries = v) } },
        )
        SettingsRow(
            T("Asfaltsız yoldan kaçın"), T("stabilize ve toprak yollar dışlanır"),
            control = SettingsControl.Toggle(s.avoidUnpaved) { v -> NavSettingsStore.update { it.copy(avoidUnpaved = v) } },
        )
        SettingsRow(
            T("Depo seçeneğini sor"), T("yola çıkarken: önce depoya (yükleme) mı, doğrudan teslime mi"),
            control = SettingsControl.Toggle(s.viaDepot) { v -> NavSettingsStore.update { it.copy(viaDepot = v) } },
        )
        SettingsRow(
            T("Rota yoksa kısıtları gevşet"), T("dönüş/zaman kısıtları, sonra otomobil rotası · uyarır"),
            control = SettingsControl.Toggle(s.relaxOnFail) { v -> NavSettingsStore.update { it.copy(relaxOnFail = v) } },
        )
        // The top-speed row shares the same single editing slot as the dimension rows above.
        FieldRow(app, NavField.TOP_SPEED, editing == NavField.TOP_SPEED) {
            editing = if (editing == NavField.TOP_SPEED) null else NavField.TOP_SPEED
        }

        // Sürüş ayarları
        SettingsRow(
            T("Mesafe birimi"), T("harita, kalan mesafe ve sesli yönlendirme"),
            control = SettingsControl.Segment(
                options = listOf("mi", "km"),
                selected = s.units.raw,
                onSelect = { i -> NavSettingsStore.update { it.copy(units = NavDistanceUnit.of(i)) } },
            ),
        )
        // Turning voice off hides the volume row, but the stored volume is kept.
        SettingsRow(
            T("Sesli yönlendirme"), T("manevra anonsları · uygulama dilinde"),
            control = SettingsControl.Toggle(s.voice) { v -> NavSettingsStore.update { it.copy(voice = v) } },
        )
        // The volume segment clamps the stored value to 0..2, so an out-of-range value shows the
        // nearest end without being rewritten.
        if (s.voice) {
            SettingsRow(
                T("Ses düzeyi"), T("anons şiddeti"),
                control = SettingsControl.Segment(
                    options = listOf(T("Düşük"), T("Orta"), T("Yüksek")),
                    selected = s.volume.coerceIn(0, 2),
                    onSelect = { i -> NavSettingsStore.update { it.copy(volume = i) } },
                ),
            )
        }
        // The segment index is the style's raw value, and NavMapStyle.of maps a tapped index back
        // to a style.
        SettingsRow(
            T("Harita görünümü"), T("otomatik uygulama temasını izler"),
            control = SettingsControl.Segment(
                options = listOf(T("Otomatik"), T("Gündüz"), T("Gece")),
                selected = s.mapStyle.raw,
                onSelect = { i -> NavSettingsStore.update { it.copy(mapStyle = NavMapStyle.of(i)) } },
            ),
        )
        // The options are 5, 10 and 20 seconds. A stored value not in this list selects the middle
        // option for display only: for example, 15 gives index -1 and so shows 10 sn, and nothing
        // is stored until the driver taps.
        val recOpts = listOf(5, 10, 20)
        val recIdx = recOpts.indexOf(s.recenterSeconds).takeIf { it >= 0 } ?: 1
        SettingsRow(
            T("Kamerayı ortala"), T("harita kaydırılınca sürüş görünümüne dönüş süresi"),
            control = SettingsControl.Segment(
                options = recOpts.map { "$it sn" }, selected = recIdx,
                onSelect = { i -> NavSettingsStore.update { it.copy(recenterSeconds = recOpts[i]) } },
            ),
        )
        // Varış yarıçapı — bu mesafede varış kaydedilir, tutanak açılır.
        val rad = listOf(100.0, 150.0, 250.0)
        // The radius works the same way. A stored radius that is not exactly 100, 150 or 250
        // metres shows 150 m selected, and each option is labelled with its metres as a whole
        // number.
        val radIdx = rad.indexOf(s.arrivalRadiusM).takeIf { it >= 0 } ?: 1
        SettingsRow(
            T("Varış yarıçapı"), T("bu mesafede varış kaydedilir, tutanak açılır"),
            control = SettingsControl.Segment(
                options = rad.map { "${it.toInt()} m" }, selected = radIdx,
                onSelect = { i -> NavSettingsStore.update { it.copy(arrivalRadiusM = rad[i]) } },
            ),
        )
        // Simülasyon — test modu
        SettingsRow(
            T("Rota simülasyonu"), T("test · depodan başlar, konumu rota üzerinde oynatır"),
            control = SettingsControl.Toggle(s.simulate) { v -> NavSettingsStore.update { it.copy(simulate = v) } },
            divider = s.simulate,
        )
        // The speed segment exists only while simulation is on, so the simulation row draws its
        // divider only when the speed row follows it.
        if (s.simulate) {
            SettingsRow(
                T("Simülasyon hızı"), T("60× ile varış ve tutanak birkaç dakikada gelir"),
                control = SettingsControl.Segment(
                    options = listOf("4×", "15×", "60×"),
                    selected = s.simSpeed.coerceIn(0, 2),
                    onSelect = { i -> NavSettingsStore.update { it.copy(simSpeed = i) } },
                ),
                divider = false,
            )
        }
        Spacer(Modifier.height(10.dp))

        // Explanatory note about server-side truck routing and its map coverage. It goes through T
        // like every other label.
        val truckNote =
            "Rota kendi Valhalla sunucumuzda tır maliyetiyle hesaplanır: yükseklik, genişlik, uzunluk, tonaj, " +
            "aks yükü ve tehlikeli madde kısıtları uygulanır. Harita verisi ABD Doğu ve Orta eyaletleri; " +
            "kapsam dışında CoPilot / Sygic yedeği önerilir."
        Text(T(truckNote), color = c.tx5, style = archivo(11.5, 400))
        Spacer(Modifier.height(14.dp))
    }
}

// One editable settings field: title, note and current value; when open, stepper controls and preset chips.
@Composable
private fun FieldRow(state: DriverState, field: NavField, open: Boolean, onToggle: () -> Unit) {
    // Collapsed, this shows the field's title, note and formatted value. Open, it adds plus and
    // minus steppers and preset chips that write the field through the store.
    val p  = LocalPalette.current
    val cs = NavSettingsStore.state.value
    // The imperial flag decides the step size, the presets, the unit chip and the number format,
    // so a field can step in different amounts in each unit system.
    val im = field.imperial(cs, state.cfg.unit)
    Column(Modifier.fillMaxWidth()) {
        // The whole header row is the toggle target, and the state of being open is held by the
        // parent.
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(field.title, color = p.tx, style = archivo(13.5, 600))
                Spacer(Modifier.height(4.dp))
                Text(field.note, color = p.tx5, style = archivo(11.5, 400))
            }
            Text(field.text(cs, state.cfg.unit), color = p.ac, style = mono(13.0, 600))
            Spacer(Modifier.width(6.dp))
            Text(if (open) "\u2304" else "\u203a", color = p.tx5, style = archivo(15.0, 600))
        }

        if (open) {
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each step reads the latest settings inside update, not the composed snapshot, so
                // quick repeated taps each build on the previous result.
                StepCircle("\u2212", state) { NavSettingsStore.update { s -> field.set(field.value(s) - field.step(im), s) } }
                // The large figure is formatted from the composed snapshot and updates on the
                // recomposition after a step.
                Text(field.text(field.value(cs), im), modifier = Modifier.weight(1f), color = p.ac, maxLines = 1, style = mono(28.0, 700, -0.03))
                Text(field.unitChip(im), color = p.tx5, style = mono(11.0, 600, 0.1))
                StepCircle("+", state) { NavSettingsStore.update { s -> field.set(field.value(s) + field.step(im), s) } }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (v in field.presets(im)) {
                    // A preset counts as selected when it is within half a step of the stored
                    // value. For example, with a step of 0.1 and a value of 4.1, preset 4.1 is
                    // active and preset 4.0 is not, because 0.1 is not below 0.05.
                    val active = abs(v - field.value(cs)) < field.step(im) / 2
                    val label = field.text(v, im)
                    val bg = if (active) p.ac else p.surf2
                    val tc = if (active) Color.White else p.tx2
                    // Tapping a chip writes the preset value through the field's set function. The
                    // active chip uses the accent background with white text.
                    Text(label, color = tc, style = mono(13.0, 600),
                        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(bg).clickable { NavSettingsStore.update { s -> field.set(v, s) } }.padding(horizontal = 14.dp, vertical = 10.dp))
                }
            }
        }
        // The divider is drawn whether the row is open or not, so rows stay separated.
        Divider()
    }
}

// Round tappable button that shows a single sign, sized by the driver's hit target.
@Composable
private fun StepCircle(
    sign: String,
    state: DriverState,
    onClick: () -> Unit
  ) {
    // The circle's diameter comes from the driver state's hit-target size, so the steppers follow
    // that size setting.
    val c = LocalPalette.current
    Box(
      modifier = Modifier
        .size(state.hit.button)
        .clip(CircleShape)
        .background(c.surf2)
        .clickable { onClick() },
      contentAlignment = Alignment.Center
    ) {
      Text(sign, color = c.tx, style = archivo(20.0, 600))
    }
  }
