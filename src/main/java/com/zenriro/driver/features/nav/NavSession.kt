package com.zenriro.driver.features.nav

import android.content.Context
import android.location.Geocoder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.Demo
import com.zenriro.driver.domain.NavErrorText
import com.zenriro.driver.domain.NavLeg
import com.zenriro.driver.domain.NavSettings
import com.zenriro.driver.domain.NavigationCosting
import com.zenriro.driver.domain.haversineM
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-app navigation session.
 *
 * Lifecycle: [start] → Locating → Geocoding → [Choosing] → Routing → Navigating
 * → Arrived (or AtDepot on the depot leg). Orchestrates GPS ([NavLocationProvider]),
 * the router ([NavClient.route]), progress + off-route ([NavProgressMath]),
 * guidance ([NavSpeech], alert cue at 100 m), the simulator ([NavSimulator]),
 * the telemetry ticks and the depot/direct leg decision.
 *
 * Cross-feature signals are callbacks: [onArrive] on arrival at the delivery,
 * [onTelemetry] on each telemetry tick, [onLegDecided] when the leg decision changes.
 */
class NavSession(private val ctx: Context, private val scope: CoroutineScope) {

    sealed interface Phase {
        data object Idle : Phase
        data object Locating : Phase
        data object Geocoding : Phase
        data object Choosing : Phase
        data object Routing : Phase
        data object Navigating : Phase
        data object Arrived : Phase
        /** Reached the depot at the end of the depot leg. */
        data object AtDepot : Phase
        data class Failed(val message: String) : Phase
    }

    // ── state observed by Compose ──
    var phase: Phase by mutableStateOf(Phase.Idle)
        private set
    var stage: Stage by mutableStateOf(Stage.SINGLE)       // which leg we are currently routing
        private set
    var route: NavRoute? by mutableStateOf(null)
        private set
    var progress: NavProgress? by mutableStateOf(null)
        private set
    var here: NavFix? by mutableStateOf(null)
        private set
    var recalculating: Boolean by mutableStateOf(false)
        private set
    var muted: Boolean by mutableStateOf(false)
        private set
    var relax: NavigationCosting.Relax by mutableStateOf(NavigationCosting.Relax.STRICT)
        private set
    var depotDistanceM: Double by mutableStateOf(0.0)      // straight-line origin → depot (≤1 km = already at depot)
        private set
    var directDistanceM: Double by mutableStateOf(0.0)     // straight-line origin → delivery
        private set

    // ── fixed depot anchor ──
    val depot: GeoPoint = GeoPoint(Demo.origin.lat, Demo.origin.lon)

    enum class Stage { SINGLE, TO_DEPOT, TO_DELIVERY }

    /** Where the driver is in the day's leg flow. */
    var leg: NavLeg = NavLeg.ASK

    fun isFailed(): Boolean = phase is Phase.Failed
    val failureMessage: String?
        get() = (phase as? Phase.Failed)?.message

    // Live HUD numbers derived from progress.
    val remainingM: Double
        get() = progress?.remainingM ?: route?.distanceM ?: 0.0
    val remainingMinutes: Int
        get() = ((progress?.remainingS ?: route?.durationS ?: 0.0) / 60.0).toInt()
    val currentManeuver: NavManeuver?
        get() = route?.maneuvers?.getOrNull(progress?.maneuverIndex ?: 0)
    val distanceToManeuverM: Double
        get() = progress?.distanceToManeuverM ?: 0.0
    val nextManeuver: NavManeuver?
        get() = route?.maneuvers?.getOrNull((progress?.maneuverIndex ?: 0) + 1)

    // ── session config ──
    private var settings = NavSettings()
    private var lang: Lang = Lang.TR
    private var destination = GeoPoint(0.0, 0.0)
    private var origin = GeoPoint(0.0, 0.0)
    private var job: Delivery? = null

    // ── collaborators ──
    private val provider = NavLocationProvider(ctx)
    private val simulator = NavSimulator()
    private var speech: NavSpeech? = null
    private var ticker: Job? = null

    // ── one-per-route flags ──
    private var lastSpoken = -1
    private var spokenAlert = mutableSetOf<Int>()
    private var arrivedSent = false
    private var lastTelemetry = 0L
    private var offRouteTicks = 0

    // ── callbacks ──
    var onArrive: ((Double) -> Unit)? = null
    var onTelemetry: (() -> Unit)? = null
    var onNote: ((String) -> Unit)? = null
    /** Fired when the leg decision changes. */
    var onLegDecided: ((NavLeg) -> Unit)? = null

    /**
     * [leg] = the leg decision so far. Defaults to [ASK]: when via-depot routing
     * is enabled the driver is asked, otherwise the route goes direct. DIRECT and
     * DEPOT_DONE route straight to the delivery, DEPOT routes to the depot first.
     * Within 1000 m of the depot (and not DIRECT) the leg becomes DEPOT_DONE and
     * the route goes straight to the delivery.
     */
    fun start(
        job: Delivery,
        settings: NavSettings,
        lang: Lang,
        leg: NavLeg = NavLeg.ASK,
    ) {
        // The leg is stored before the guard, so a call on a running session still replaces the
        // leg decision even though nothing is restarted.
        this.leg = leg
        // Only (re)start from Idle or Failed; a running session is left as is.
        if (phase != Phase.Idle && !isFailed()) return
        this.job = job
        this.settings = settings
        this.lang = lang
        muted = settings.muted || !settings.voice
        arrivedSent = false
        stage = Stage.SINGLE
        relax = NavigationCosting.Relax.STRICT
        if (speech == null) speech = NavSpeech(ctx)
        speech?.volume = settings.speechVolume
        speech?.muted = muted
        speech?.refreshLanguage()
        scope.launch {
            phase = Phase.Locating
            if (!provider.hasPermission() && !settings.simulate) {
                fail(NavErrorText.noLocationPermission); return@launch
            }
            // Real GPS fixes are ignored while simulating; the ticker feeds simulator fixes
            // instead.
            provider.onFix = { fix -> if (!settings.simulate) onFix(fix) }
            provider.start()
            // Simülasyon her zaman depodan başlar ("Depodan simüle et"): gerçek fix kullanılmaz.
            val fix = if (settings.simulate) null else provider.awaitFix(12_000)
            origin = if (fix != null) GeoPoint(fix.lat, fix.lon) else {
                // With the simulator on, the depot is the starting point instead of failing.
                if (settings.simulate) depot else {
                    fail(NavErrorText.noLocation); return@launch
                }
            }
            // After this, here is never null; without a fix it is a fix at the origin with zero
            // speed, so routing can start from it.
            here = fix ?: NavFix(origin.lat, origin.lon, null, 0.0, 0.0)

            // Resolve the destination coordinates (Geocoder if we only have text).
            destination = if (job.lat != 0.0 || job.lon != 0.0) {
                GeoPoint(job.lat, job.lon)
            } else {
                phase = Phase.Geocoding
                geocode(job.addrNoCountry) ?: run {
                    fail(NavErrorText.noGeocode); return@launch
                }
            }
            depotDistanceM = haversineM(origin.lat, origin.lon, depot.lat, depot.lon)
            directDistanceM = haversineM(origin.lat, origin.lon, destination.lat, destination.lon)

            // ── Delivery-aware leg routing ──
            // Already at the depot (≤1000 m) and not a direct choice → route
            // straight to the delivery. Otherwise follow the leg decision.
            val atDepot = depotDistanceM <= 1000.0
            if (!atDepot || leg == NavLeg.DIRECT) {
                when (leg) {
                    NavLeg.DIRECT,
                    NavLeg.DEPOT_DONE -> begin(Stage.SINGLE)
                    NavLeg.DEPOT -> begin(Stage.TO_DEPOT)
                    NavLeg.ASK -> {
                        if (settings.viaDepot) {
                            phase = Phase.Choosing
                        } else {
                            decide(NavLeg.DIRECT)
                            begin(Stage.SINGLE)
                        }
                    }
                }
            } else {
                decide(NavLeg.DEPOT_DONE)
                begin(Stage.SINGLE)
            }
        }
    }

    /** The current position while the simulator is navigating, else null. */
    fun simFix(): NavFix? = if (settings.simulate && phase == Phase.Navigating) here else null

    /** Chooser answer: true = via the company depot, false = direct. */
    fun choose(viaDepot: Boolean) {
        if (phase != Phase.Choosing) return
        decide(if (viaDepot) NavLeg.DEPOT else NavLeg.DIRECT)
        scope.launch { begin(if (viaDepot) Stage.TO_DEPOT else Stage.SINGLE) }
    }

    /** At the depot: continue with the delivery leg from the current fix. */
    fun continueToDelivery() {
        if (phase != Phase.AtDepot) return
        decide(NavLeg.DEPOT_DONE)
        scope.launch { begin(Stage.TO_DELIVERY) }
    }

    /**
     * The driver reports loading complete. Unless the leg is DIRECT, the leg
     * becomes DEPOT_DONE (without notifying [onLegDecided]); when the depot was
     * part of the flow (routing to it, at it or choosing) and the session is not
     * idle, the route is re-chained to the delivery from the current fix.
     */
    fun depotDone() {
        if (leg == NavLeg.DIRECT) return
        // Computed before the leg changes, from the stage and phase as they stand when loading is
        // reported.
        val flowedDepot = stage == Stage.TO_DEPOT || phase == Phase.AtDepot ||
            phase == Phase.Choosing
        // Assigned directly rather than through decide, so onLegDecided is not fired for this
        // change.
        leg = NavLeg.DEPOT_DONE
        if (flowedDepot && phase != Phase.Idle) {
            // Clearing the route makes onFix return early until the delivery route arrives, so old
            // progress can neither speak nor trigger arrival.
            stopTicker(); route = null; progress = null
            scope.launch { begin(Stage.TO_DELIVERY) }
        }
    }

    /** Set + notify the leg decision (idempotent). */
    private fun decide(nextLeg: NavLeg) {
        if (leg == nextLeg) return
        leg = nextLeg
        onLegDecided?.invoke(nextLeg)
    }

    /** User-requested recalculation. */
    fun recalculate() {
        // After a failure the whole pipeline runs again, as origin or destination may be unresolved.
        if (isFailed()) return retry()
        if (phase != Phase.Navigating) return
        scope.launch { requestRoute(initial = false) }
    }

    /**
     * Re-attempt after a failure without leaving the nav screen — reruns the full
     * pipeline (GPS + geocode + route) with the same delivery, settings, language
     * and leg.
     */
    fun retry() {
        val j = job ?: return
        stopTicker()
        // Returning to Idle lets start pass its guard.
        phase = Phase.Idle
        route = null; progress = null
        // The current leg is reused, so a choice already made is not asked again.
        start(j, settings, lang, leg)
    }

    /** Re-runs the pipeline with the given settings (e.g. simulator on) for this session. */
    fun retrySimulated(settings: NavSettings) {
        this.settings = settings
        retry()
    }

    /** Toggle mute mid-route (TTS); returns the new muted state. */
    fun toggleMute(): Boolean {
        // Only the session flag changes; settings keep their mute value.
        muted = !muted
        speech?.muted = muted
        if (muted) speech?.stop()
        return muted
    }

    /** Apply changed settings mid-route (voice, mute, speech volume). */
    fun applySettings(s: NavSettings) {
        settings = s
        speech?.volume = s.speechVolume
        // Recomputed from settings, so this replaces any mute set with toggleMute.
        muted = s.muted || !s.voice
        speech?.muted = muted
    }

    /** Stop everything. */
    fun stop() {
        stopTicker()
        provider.stop()
        speech?.shutdown()
        // Dropping the engine makes the next start create a new NavSpeech.
        speech = null
        phase = Phase.Idle
    }

    // ─────────────────────────────────────────────────────────────────────────
    // internals
    // ─────────────────────────────────────────────────────────────────────────

    private suspend fun begin(st: Stage) {
        // Per-route flags are reset so cues and arrival from the previous leg do not carry over.
        stage = st
        arrivedSent = false
        relax = NavigationCosting.Relax.STRICT
        lastSpoken = -1
        spokenAlert.clear()
        requestRoute(initial = true)
    }

    /** The routing target for the current stage (depot or the delivery). */
    private fun target(): GeoPoint = if (stage == Stage.TO_DEPOT) depot else destination

    private suspend fun requestRoute(initial: Boolean) {
        // A first route shows the Routing phase; a recalculation keeps Navigating and only raises
        // recalculating, so the old route stays visible.
        if (initial) phase = Phase.Routing else recalculating = true
        val from = here?.let { GeoPoint(it.lat, it.lon) } ?: origin
        val to = target()
        val result = NavClient.route(from.lat, from.lon, to.lat, to.lon, settings, lang) { r ->
            relax = r
            onNote?.invoke(r.note)
        }
        // Cleared before either outcome is handled, so a failure never leaves the flag set.
        recalculating = false
        when (result) {
            is NavRouteOutcome.Failed -> {
                // A failed recalculation only posts a note and keeps the current route and phase.
                if (initial) fail(result.message) else onNote?.invoke(result.message)
            }
            is NavRouteOutcome.Ok -> {
                route = result.route
                relax = result.relax
                progress = NavProgressMath.progress(result.route, from.lat, from.lon, 0)
                offRouteTicks = 0
                lastSpoken = -1
                spokenAlert.clear()
                if (settings.simulate) {
                    simulator.warp = settings.simWarp
                    simulator.load(result.route)
                }
                phase = Phase.Navigating
                startTicker()
                // Announce the first maneuver.
                result.route.maneuvers.firstOrNull()?.let {
                    // Marking maneuver 0 as spoken stops speakIfNeeded from announcing it a second
                    // time.
                    speak(it.verbal); lastSpoken = 0
                }
            }
        }
    }

    /**
     * The geocoder lookup runs on the IO dispatcher; a blank address returns null without a
     * lookup, and any exception also yields null.
     */
    private suspend fun geocode(address: String): GeoPoint? = withContext(Dispatchers.IO) {
        if (address.isBlank()) return@withContext null
        runCatching {
            Geocoder(ctx, lang.locale).getFromLocationName(address, 1)
                ?.firstOrNull()?.let { GeoPoint(it.latitude, it.longitude) }
        }.getOrNull()
    }

    /** The 1 Hz driver: simulator step + telemetry throttle. */
    private fun startTicker() {
        stopTicker()
        // Resetting the clock delays the first telemetry call: with ticks every 1000 ms and a
        // strict "> 15 000" test it fires on about the 16th tick.
        lastTelemetry = System.currentTimeMillis()
        ticker = scope.launch {
            while (true) {
                delay(1000)
                // The loop keeps running in other phases (AtDepot, Arrived) but does nothing until
                // stopTicker cancels it.
                if (phase != Phase.Navigating) continue
                // Each tick advances the simulator by one second; speed-up comes from the warp set
                // when the route loaded.
                if (settings.simulate) simulator.tick(1.0)?.let { onFix(it) }
                val now = System.currentTimeMillis()
                if (now - lastTelemetry > 15_000) {
                    lastTelemetry = now
                    onTelemetry?.invoke()
                }
            }
        }
    }

    private fun stopTicker() { ticker?.cancel(); ticker = null }

    /** Position update (real GPS or simulator). */
    private fun onFix(fix: NavFix) {
        here = fix
        val r = route ?: return
        if (phase != Phase.Navigating) return
        // The previous point index is passed as the starting hint for locating the fix on the
        // line.
        val p = NavProgressMath.progress(r, fix.lat, fix.lon, progress?.index ?: 0)
        progress = p

        // Off-route watchdog (real GPS only — the simulator rides the line). Three
        // consecutive readings more than 70 m off the line trigger one recalculation.
        if (!settings.simulate && p.offRouteM > NavProgressMath.OFF_ROUTE_M) {
            offRouteTicks++
            if (offRouteTicks >= 3 && !recalculating) {
                offRouteTicks = 0
                onNote?.invoke(T("Rotadan sapıldı · yeniden hesaplanıyor."))
                scope.launch { requestRoute(initial = false) }
            }
        } else offRouteTicks = 0

        speakIfNeeded(r, p, fix.speedMps)

        // Either condition counts as arrival: being within the arrival radius, or having reached
        // the last point of the line.
        val destReached = p.remainingM <= settings.arrivalRadiusM ||
            p.index >= r.points.size - 1
        // arrivedSent makes arrival fire once per route; begin clears it for the next leg.
        if (destReached && !arrivedSent) {
            arrivedSent = true
            if (stage == Stage.TO_DEPOT) {
                // Arrived at the depot; the day continues on the delivery leg.
                phase = Phase.AtDepot
                // Deciding DEPOT_DONE here means the later decide call in continueToDelivery
                // returns without notifying again.
                decide(NavLeg.DEPOT_DONE)
                speak(T("Depoya varıldı."))
                onNote?.invoke(T("Depoya varıldı · yükleme sonrası teslim noktasına devam."))
            } else {
                phase = Phase.Arrived
                speak(T("Teslim noktasına ulaşıldı."))
                onArrive?.invoke(p.remainingM)
            }
        }
    }

    /**
     * One spoken cue per manoeuvre: the main instruction once the driver is within
     * the speed-dependent window ([NavProgressMath.speakDistanceM]), and a separate
     * alert at ≤ 100 m only when the router set one.
     */
    private fun speakIfNeeded(r: NavRoute, p: NavProgress, speedMps: Double) {
        val m = r.maneuvers.getOrNull(p.maneuverIndex) ?: return
        val speakDist = NavProgressMath.speakDistanceM(speedMps)
        // Each maneuver's main instruction is spoken once; returning here keeps the alert out of
        // the same fix.
        if (p.maneuverIndex != lastSpoken && p.distanceToManeuverM <= speakDist) {
            lastSpoken = p.maneuverIndex
            speak(m.verbal)
            return
        }
        if (p.maneuverIndex !in spokenAlert && p.distanceToManeuverM <= 100.0) {
            m.verbalAlert?.let {
                // The index is only recorded when an alert exists, so a maneuver without one is
                // checked again on each fix with no effect.
                spokenAlert += p.maneuverIndex
                speak(it)
            }
        }
    }

    private fun speak(text: String) {
        // The voice setting and the mute flag must both allow speech.
        if (settings.voice && !muted) speech?.speak(text)
    }

    private fun fail(message: String) {
        stopTicker()
        phase = Phase.Failed(message)
    }
}
