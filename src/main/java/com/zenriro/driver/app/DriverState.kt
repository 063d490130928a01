/*
 * Holds the driver app's screen state in Compose snapshot state and ties together PIN login, the
 * load board, trips, loading and delivery (POD) records, notifications and an outbox of events
 * bound for the server. User actions change the maps by copying a record and putting the copy
 * back, queue outbox entries, and call persist(), which saves a snapshot() after a short debounce.
 * boot() has to run first. It sets up the key store and language, restores the saved snapshot,
 * builds the API client through refreshClient(), wires the reachability and outbox callbacks, and
 * starts the inactivity loop. Automatic sync runs only while a session is open: unlock() starts it
 * and lock() stops it.
 */
package com.zenriro.driver.app

import android.content.Context
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenriro.driver.app.theme.HitMetrics
import com.zenriro.driver.app.theme.TextScale
import com.zenriro.driver.app.theme.Typo
import com.zenriro.driver.data.APIClient
import com.zenriro.driver.data.AccessCodeStore
import com.zenriro.driver.data.DriverConfig
import com.zenriro.driver.data.DriverSnapshot
import com.zenriro.driver.data.DriverStore
import com.zenriro.driver.data.LocationTracker
import com.zenriro.driver.data.Notifier
import com.zenriro.driver.data.Outbox
import com.zenriro.driver.data.PhotoStore
import com.zenriro.driver.data.PinStore
import com.zenriro.driver.data.Reachability
import com.zenriro.driver.data.TokenStore
import com.zenriro.driver.data.Vault
import com.zenriro.driver.domain.AccessCodeRules
import com.zenriro.driver.domain.BoardRules
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.DriverProfile
import com.zenriro.driver.domain.Load
import com.zenriro.driver.domain.LoadingRecord
import com.zenriro.driver.domain.LoadingRules
import com.zenriro.driver.domain.LoginRules
import com.zenriro.driver.domain.NavLeg
import com.zenriro.driver.domain.Notif
import com.zenriro.driver.domain.OutboxEntry
import com.zenriro.driver.domain.PODRecord
import com.zenriro.driver.domain.PODRules
import com.zenriro.driver.domain.PinRules
import com.zenriro.driver.domain.SigPoint
import com.zenriro.driver.domain.Trip
import com.zenriro.driver.domain.TripRules
import com.zenriro.driver.hardware.RFIDReaders
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Merkezi sürücü durumu. */
class DriverState(private val ctx: Context, private val scope: CoroutineScope) {
    /**
     * Current screen. boot() sets it to HOME unless an access code is stored and authed is already
     * true.
     */
    var screen by mutableStateOf(DriverScreen.HOME)
    /** Açık oturum — uygulama açılışında PIN zorunlu. */
    var authed by mutableStateOf(false)
    /**
     * Replaced whole through copy(). deviceToken is kept here and in TokenStore, and login,
     * sessionExpired, resetAccessCode and boot write both together.
     */
    var cfg by mutableStateOf(DriverConfig())
    /**
     * Changed only by applyLang() and boot(), so the instance value and the global Lang.current
     * stay equal.
     */
    var lang by mutableStateOf(Lang.current); private set
    /**
     * An empty string means no explicit selection, and `selected` then falls back to curJob.
     */
    var selectedID by mutableStateOf("")
    /**
     * Id of the delivery whose POD screen is open. submitPOD() clears it once the record is sent.
     */
    var podJob by mutableStateOf<String?>(null)
    /**
     * Index of the open POD step. openPOD() clamps it to 0..STEP_COUNT-1, and jumpPOD() only
     * accepts steps that TripRules.canJump allows.
     */
    var podStep by mutableStateOf(0)

    // Bildirim kontrolü.
    val notifs: SnapshotStateList<Notif> = mutableStateListOf()
    /**
     * Latest non-silent notification shown as a toast. toastJob clears it after four seconds.
     */
    var toast by mutableStateOf<Notif?>(null)
    /**
     * Cancelled whenever a new toast arrives, so an older timer cannot hide a newer toast early.
     */
    private var toastJob: Job? = null

    /**
     * Trip per delivery id. Trip has mutable fields, so callers copy it, change the copy and put
     * it back; changing it in place would not notify the snapshot map. trip(id) inserts a default
     * Trip when it reads an id that has none.
     */
    val trips = mutableStateMapOf<String, Trip>()
    /** Teslim başına toplam mesafe (m) — ilerleme yüzdesinin paydası. */
    val tripTotalM = mutableStateMapOf<String, Double>()
    /**
     * POD record per delivery id, kept with the same copy-and-replace rule through updatePod().
     * pod(id) inserts a blank record on first read.
     */
    val pods = mutableStateMapOf<String, PODRecord>()

    // - boardAccepted   : Yük Panosu'nda sürücünün kabul ettiği ilanlar.
    // - extraDeliveries : kabul edilen ilanlardan türetilen teslimatlar.
    val boardAccepted = mutableStateMapOf<String, Long>()
    /**
     * The only source of deliveries: jobs and deliveries both return this list, in insertion
     * order.
     */
    val extraDeliveries: SnapshotStateList<Delivery> = mutableStateListOf()

    /** RFID okuma sürüyor mu. */
    var scanning by mutableStateOf(false)

    /** Ana ekran haritası büyütülmüş mü. */
    var mapBig by mutableStateOf(false)

    /**
     * Set from reachability.check() and from the reachability change callback, never directly by
     * the UI.
     */
    var online by mutableStateOf(false); private set
    /**
     * Non-null only between onEnterBackground() and the next foreground or unlock.
     * onEnterForeground() uses it to measure idle time.
     */
    private var backgroundedAt: Long? = null
    /**
     * Time of the last successful board refresh. autoSyncTick() and resyncOnline() skip a refresh
     * within 10 s of it.
     */
    private var lastBoardRefresh: Long? = null
    /**
     * Connectivity probe. boot() hooks its onChange callback and starts it, and shutdown() stops
     * it.
     */
    val reachability = Reachability(ctx)
    val location = LocationTracker(ctx)
    /**
     * Queue of outgoing events and photo uploads. Its client is the APIClient that refreshClient()
     * rebuilds.
     */
    val outbox = Outbox()
    val readers = RFIDReaders(scope)

    /** Cihazda saklanan erişim kodu. */
    var accessCode: String? by mutableStateOf(AccessCodeStore.read()); private set

    /** Son başarılı girişte sunucudan gelen profil; yoksa yerel gösterim profiline düşülür. */
    var serverProfile by mutableStateOf<DriverProfile?>(null)

    /**
     * Set after a server login when the response says the PIN has not yet been changed. A
     * successful changePin() clears it.
     */
    var promptPinChange by mutableStateOf(false)   // girişten sonra PIN değiştir istemi
    /**
     * Mirrors PinStore.isCustom(). It is refreshed on boot, unlock, login and PIN change or reset.
     */
    var pinIsCustom by mutableStateOf(false)

    /**
     * Digits typed so far. It is cleared after each failed attempt, on lock, on unlock and on
     * access-code changes.
     */
    var pin by mutableStateOf("")
    var pinError by mutableStateOf(false)
    /** Doğrulama sürüyor — tekrar gönderimi engeller. */
    var verifying by mutableStateOf(false)
    /** Giriş reddinin nedeni — kapıda gösterilir. */
    var loginMessage by mutableStateOf<String?>(null)
    /**
     * Counts failed attempts, server rejections included. At 30 it turns into a lockout and goes
     * back to 0. It is persisted, so restarting the app does not clear it.
     */
    var failedAttempts by mutableStateOf(0)
    /**
     * Epoch milliseconds when the PIN lockout ends. It is persisted, and clearExpiredLock()
     * removes it once the time passes.
     */
    var lockedUntil by mutableStateOf<Long?>(null)

    /**
     * Cleared on unlock so an old biometric message does not show at the next lock.
     */
    var biometricMessage by mutableStateOf<String?>(null)

    // Yük Panosu — sunucudan gelen açık ilanlar.
    val loads: SnapshotStateList<Load> = mutableStateListOf()
    /**
     * Time the board list was last replaced from the server. It is persisted with the loads.
     */
    var loadsFetchedAt by mutableStateOf<Long?>(null)
    var boardMessage by mutableStateOf<String?>(null)
    /**
     * Updated by touch() and unlock(). The inactivity lock compares against it.
     */
    var lastInteraction by mutableStateOf(System.currentTimeMillis())

    /**
     * Pending debounced save. persist() cancels and replaces it.
     */
    private var persistJob: Job? = null
    /**
     * The 30-second sync loop, present only while a session is open.
     */
    private var autoSyncJob: Job? = null
    /**
     * The telemetry loop. startTelemetry() keeps at most one active.
     */
    private var telemetryJob: Job? = null

    /** Uygulama sürümü (PackageManager). */
    val appVersion: String
        get() = try {
            // A null versionName or any exception reading the package info both yield "1.0".
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0"
        } catch (_: Throwable) { "1.0" }

    // ─── İlk erişim kodu ──────────────────────────────────────────────

    /** Dil seçiminden sonra çağrılır — eski dilde kalmış mesajlar temizlenir. */
    fun applyLang(l: Lang) {
        // Writes both the instance value and the global Lang.current, then clears messages already
        // rendered in the old language.
        lang = l
        Lang.current = l
        loginMessage = null
        boardMessage = null
        persist()
    }

    /**
     * True for a null, empty or whitespace-only code.
     */
    val needsAccessCode: Boolean get() = accessCode.isNullOrBlank()

    /** Erişim kodunun rakamlarından türetilen araç etiketi. */
    private val vehicleFromCode: String?
        get() =
            accessCode?.let { AccessCodeRules.digits(it) }?.takeIf { it.isNotEmpty() }?.let { "araç $it" }

    /**
     * Uses the server profile when one exists. Otherwise it builds a local profile whose vehicle
     * label comes from the code's digits, or a dash when there are none, and whose access code is
     * empty when no code is stored.
     */
    val profile: DriverProfile
        get() = serverProfile ?: DriverProfile(T("Sürücü"), "Kestrel Haulage", vehicleFromCode ?: "—", accessCode = accessCode ?: "")

    /**
     * Returns the block reason from AccessCodeRules, or null on success. Only the normalized code
     * is stored, and the PIN field is cleared so digits typed under the previous code are not
     * reused. refreshClient() follows so the API client carries the new code.
     */
    fun submitAccessCode(raw: String): String? {
        AccessCodeRules.blockReason(raw)?.let { return it }
        val code = AccessCodeRules.normalize(raw)
        accessCode = code; loginMessage = null; pinError = false
        pin = ""
        AccessCodeStore.write(code)
        refreshClient(); persist()
        return null
    }

    /**
     * Wipes the code, the device token, the server profile and the custom PIN, and ends the
     * session. With no custom PIN stored, the next login cannot fall back to offline verification
     * and needs the server.
     */
    fun resetAccessCode() {
        accessCode = null
        loginMessage = null
        pinError = false
        pin = ""
        AccessCodeStore.clear()
        TokenStore.clear(); cfg = cfg.copy(deviceToken = "")
        serverProfile = null
        PinStore.reset(); pinIsCustom = false
        authed = false
        refreshClient(); persist()
    }

    /** 401 → oturum biter, kapıya dönülür. */
    fun sessionExpired() {
        // Reached from the outbox's unauthorized callback, a 401 from the board and an
        // unauthorized accept. It drops the token, rebuilds the client without it, locks (which
        // also stops auto sync) and posts a notification.
        TokenStore.clear()
        cfg = cfg.copy(deviceToken = "")
        refreshClient()
        lock()
        push(Notif.Kind.SYS, T("Oturum süresi doldu"), T("Yeniden giriş yapın."))
    }

    // ─── Denetim kaydı ────────────────────────────────────────────────

    fun auditEvent(what: String, detail: String = "") {
        // Audit events are queued only while cfg.auditLog is on. Otherwise the call does nothing.
        if (!cfg.auditLog) return
        outbox.enqueue(OutboxEntry.Kind.AUDIT, what, detail, mapOf("event" to what, "detail" to detail))
    }

    // ─── Yerel PIN (6 hane + hatalı deneme kilidi) ───────────────────

    val pinDigits: Int get() = pin.length

    /** Hatalı PIN kilidi sürüyor mu — [LoginRules]. */
    val isLockedOut: Boolean get() = LoginRules.isLocked(lockedUntil)

    /** Süresi dolmuş kilit kaydını temizle. */
    private fun clearExpiredLock() {
        // Clears the lock once the current time reaches lockedUntil, and resets the failure
        // counter and message with it.
        if (lockedUntil != null && System.currentTimeMillis() >= lockedUntil!!) {
            lockedUntil = null; failedAttempts = 0; loginMessage = null; persist()
        }
    }

    /**
     * Ignores input past PinRules.LENGTH or during a lockout. The digit that completes the PIN
     * starts submitPin() in a coroutine, with no separate confirm step.
     */
    fun typePin(digit: String) {
        if (pin.length >= PinRules.LENGTH || isLockedOut) return
        pin += digit
        pinError = false
        if (pin.length == PinRules.LENGTH) scope.launch { submitPin() }
    }

    /**
     * Any keypress clears the error highlight, even when the field is already empty.
     */
    fun backspacePin() { if (pin.length > 0) pin = pin.dropLast(1); pinError = false }

    /**
     * The verifying flag guards against a second submission while one is in flight, for example
     * the automatic launch from typePin plus a manual submit.
     */
    suspend fun submitPin() {
        if (!LoginRules.canSubmit(pinDigits) || verifying) return
        // Clears a lock whose time has passed first, so a stale lockedUntil does not reject this
        // attempt.
        clearExpiredLock() // bayat kilit bir sonraki denemeyi engellemesin
        if (isLockedOut) { pinError = true; return }
        verifying = true
        loginMessage = null
        // Önce sunucuya karşı doğrula; sunucu cevap vermezse son başarılı
        // girişin yerel PIN'i ile çevrimdışı giriş. Sunucunun açık reddi
        // (401/403/423) yerel denemeye düşmez.
        var handled = false
        var verified = false
        val code = accessCode ?: ""
        val entered = pin
        // The server path runs only when online with a non-blank URL. The client is built without
        // a token because login is the call that issues one.
        if (online && cfg.serverURL.isNotBlank()) {
            val (result, data) = APIClient(cfg.serverURL, "", code).login(
                code, entered,
                Build.MANUFACTURER + " " + Build.MODEL,
                "Android " + Build.VERSION.RELEASE,
                appVersion
            )
            // On success the token goes to both TokenStore and cfg. The entered PIN is stored
            // locally as the fallback for later offline logins, and the client is rebuilt with the
            // new token.
            if (data != null) {
                TokenStore.write(data.token); cfg = cfg.copy(deviceToken = data.token)
                serverProfile = data.profile
                PinStore.set(entered); pinIsCustom = true
                refreshClient()
                promptPinChange = !data.pinChanged   // sunucu PIN'in değiştirilmesini bekliyor
                handled = true
                verified = true
            } else {
                // 401, 403 and 423 count as definite rejections and set handled, so the local PIN
                // is not tried. Any other status falls through to offline verification.
                when (result.status) {
                    401 -> { loginMessage = T("Kod veya PIN hatalı"); handled = true }
                    403 -> { loginMessage = result.error ?: T("Hesap kapatıldı"); handled = true }
                    423 -> {
                        loginMessage = result.error ?: T("Çok fazla hatalı deneme")
                        // Sunucu kilidini yerel kilide de yansıt.
                        lockedUntil = LoginRules.lockoutEnd(System.currentTimeMillis())
                        handled = true
                    }
                    else -> loginMessage = T("Sunucuya ulaşılamadı · çevrimdışı giriş")
                }
            }
        }
        // Offline verification needs a custom PIN, which only a prior server login or a PIN change
        // stores. With none, the attempt always fails and the message asks for a connection.
        if (!handled) {
            verified = PinStore.isCustom() && PinStore.verify(entered)
            if (!verified && !PinStore.isCustom())
                loginMessage = T("İlk giriş bağlantı gerektirir · çevrimiçi olun")
        }
        // A failure counts toward the lockout whatever its cause. For example, after 29 failures
        // the 30th sets lockedUntil from LoginRules.lockoutEnd(now) and resets the counter to 0.
        if (verified) unlock()
        else {
            pinError = true; pin = ""
            failedAttempts += 1
            if (failedAttempts >= 30) {
                lockedUntil = LoginRules.lockoutEnd(System.currentTimeMillis()); failedAttempts = 0
                loginMessage = T("Çok fazla hatalı deneme") + " · 15 " + T("dk")
            }
        }
        // Cleared on every path that gets past the lockout check, so the next attempt is not
        // blocked.
        verifying = false
        persist()
    }

    /**
     * Resets every login-related field, goes to HOME, starts the auto-sync loop and refreshes the
     * board. Both the server and the offline path of submitPin() end here.
     */
    fun unlock() {
        authed = true; lastInteraction = System.currentTimeMillis(); backgroundedAt = null
        pin = ""; pinError = false; failedAttempts = 0; lockedUntil = null
        biometricMessage = null; loginMessage = null   // eski ret/parmak izi mesajı bir sonraki kilitte kalmasın
        pinIsCustom = PinStore.isCustom()
        screen = DriverScreen.HOME
        startAutoSync()
        // Açılışta panoyu tazele.
        scope.launch { refreshBoard() }
        persist()
    }

    /**
     * Keeps failedAttempts and lockedUntil, and stops auto sync because autoSyncTick() needs
     * authed anyway.
     */
    fun lock() { authed = false; pin = ""; stopAutoSync(); persist() }

    /**
     * Returns an error text or null. PinRules checks the three values first. When online, a server
     * rejection stops the change before anything is stored. When offline, the current PIN is
     * compared locally only if a custom PIN exists.
     */
    suspend fun changePin(current: String, new: String, confirm: String): String? {
        PinRules.changeBlockReason(current, new, confirm)?.let { return it }
        val api = api
        // Çevrimiçiyken sunucu reddederse yeni PIN kaydedilmez; çevrimdışıyken
        // yalnız yerel PIN denetlenir.
        if (api != null && api.isConfigured && online) {
            val r = api.changePin(current, new)
            if (!r.ok) return r.error ?: T("PIN değiştirilemedi")
        } else if (PinStore.isCustom() && !PinStore.verify(current))
            return T("Mevcut PIN hatalı.")
        PinStore.set(new); pinIsCustom = true
        promptPinChange = false
        // The queued entry carries profile.accessCode as its detail, so the change is reported to
        // the server once the queue flushes.
        outbox.enqueue(OutboxEntry.Kind.PIN_CHANGE, T("PIN değiştirildi"), profile.accessCode)
        auditEvent("pin-degisti")
        persist()
        return null
    }

    /**
     * Local only: nothing is queued or sent. The next login therefore needs the server.
     */
    fun resetPin() { PinStore.reset(); pinIsCustom = false }

    // ─── Yük Panosu — ilan kabulü ─────────────────────────────────────

    val acceptedLoadIDs: Set<String> get() = boardAccepted.keys
    /**
     * Counts board loads that BoardRules.open still treats as open given the accepted ids. The
     * loads list also holds the driver's own accepted loads.
     */
    val openLoads: Int get() = BoardRules.open(loads, acceptedLoadIDs).size

    /** Sürücünün teslimatları (kabul edilen ilanlardan). */
    val jobs: List<Delivery> get() = extraDeliveries
    /**
     * jobs and deliveries are the same list under two names.
     */
    val deliveries: List<Delivery> get() = extraDeliveries

    /** Sıradaki açık (tutanağı gönderilmemiş) teslimat. */
    val curJob: Delivery? get() = jobs.firstOrNull { !pod(it.id).sent }
    val nextDelivery: Delivery? get() = curJob

    /** Şu an odaklanan teslimat: POD açıksa o, değilse seçili (yoksa sıradaki). */
    val selected: Delivery? get() = (if (screen == DriverScreen.POD) deliveries.firstOrNull { it.id == podJob } else deliveries.firstOrNull { it.id == selectedID }) ?: curJob

    /**
     * done = size - open. For example, 5 deliveries with 2 unsent PODs give 2 open and 3 done.
     */
    val openDeliveries: Int get() = deliveries.count { !pod(it.id).sent }
    val doneDeliveries: Int get() = deliveries.size - openDeliveries

    /** Tutanak yalnızca [TripRules.canOpenPOD] izin verdiğinde açılır. */
    fun isLocked(d: Delivery): Boolean = !TripRules.canOpenPOD(trip(d.id))

    /** Sıradaki teslimatın tutanağını verilen adımda aç. */
    fun openPOD(step: Int): Boolean {
        // Opens the POD only for curJob, not for whatever is selected. A locked delivery sets a
        // board message and returns false.
        val d = curJob ?: return false
        if (isLocked(d)) { boardMessage = T("Tutanak varıştan sonra açılır"); return false }
        podJob = d.id; podStep = step.coerceIn(0, PODRules.STEP_COUNT - 1); screen = DriverScreen.POD
        persist(); return true
    }

    /** Adımlar arası atlama — yalnızca izin verilen adıma. */
    fun jumpPOD(step: Int) {
        // Does nothing when podJob names no current delivery or the target step is not allowed by
        // the step flags.
        val d = deliveries.firstOrNull { it.id == podJob } ?: return
        if (TripRules.canJump(step, stepFlags(d))) { podStep = step; persist() }
    }

    /**
     * Completion flags for each POD step, derived from the delivery and its POD record.
     */
    fun stepFlags(d: Delivery): List<Boolean> = PODRules.flags(d, pod(d.id))

    /** Yeni ilan kabul edilebilir mi. */
    val canAcceptLoad: Boolean get() = BoardRules.canAccept(curJob)

    /** Sunucu yapılandırılmışsa kabulü sunucuya sorar; değilse yerelde kabul eder. */
    suspend fun acceptLoadOnline(l: Load) {
        // A duplicate accept, or one blocked by the current open job, shows
        // BoardRules.acceptBlockReason(curJob) and stops.
        if (boardAccepted.containsKey(l.id) || !canAcceptLoad) {
            boardMessage = BoardRules.acceptBlockReason(curJob); return
        }
        val api = api
        // With no configured API the load is accepted locally. An offline but configured device is
        // refused instead, because the server must arbitrate who gets the load.
        if (api == null || !api.isConfigured) { acceptLoad(l); persist(); return }
        if (!online) { boardMessage = T("İlan kabulü bağlantı gerektirir · çevrimdışısınız."); return }
        // Accepted prefers the server's copy of the load. Taken drops the listing from the board.
        // Unauthorized ends the session. The other outcomes only set a message.
        when (val out = api.accept(l.id)) {
            is APIClient.AcceptOutcome.Accepted -> { acceptLoad(out.job.load ?: l); boardMessage = null }
            is APIClient.AcceptOutcome.Taken -> {
                // Başkası önce aldı — ilan panodan kaldırılır.
                boardMessage = out.message
                loads.removeAll { it.id == l.id }
            }
            is APIClient.AcceptOutcome.Blocked -> boardMessage = out.message
            APIClient.AcceptOutcome.Unauthorized -> sessionExpired()
            APIClient.AcceptOutcome.Offline ->
                boardMessage = T("İlan kabulü bağlantı gerektirir · çevrimdışısınız.")
            is APIClient.AcceptOutcome.Failed ->
                boardMessage = T("Kabul başarısız") + " · " + out.message
        }
        persist()
    }

    /**
     * Returns false for a duplicate or blocked accept. Otherwise it records the accept time, adds
     * the derived delivery once by id, selects it, queues a LOAD_ACCEPT entry and posts a
     * notification.
     */
    fun acceptLoad(l: Load): Boolean {
        if (boardAccepted.containsKey(l.id) || !canAcceptLoad) return false
        boardAccepted[l.id] = System.currentTimeMillis()
        val d = BoardRules.delivery(l, profile)
        if (extraDeliveries.none { it.id == d.id }) extraDeliveries.add(d)
        selectedID = d.id   // kabul sonrası yeni işe dön
        outbox.enqueue(OutboxEntry.Kind.LOAD_ACCEPT, "${l.id} · " + T("iş kabulü"),
            "load_accept · ${l.toShort}",
            mapOf("load" to l.id, "delivery" to d.id, "to" to l.to, "pay" to l.pay.toString()))
        push(Notif.Kind.JOB, T("İş kabul edildi") + " · ${l.id}", "${l.toShort} · ${l.city}")
        persist()
        return true
    }

    /**
     * Maps a load id to its delivery id. For example "LD-123" becomes "DLV-123", and an id without
     * the prefix gets "DLV-" put in front. refreshBoard() applies the reverse mapping when it
     * removes jobs.
     */
    fun delivery(l: Load): Delivery? {
        val id = "DLV-" + l.id.removePrefix("LD-")
        return jobs.firstOrNull { it.id == id }
    }

    // ─── Yük Panosu — sunucudan tazele ve push token ─────────────────

    /** Açık ilanları ve sürücünün işlerini sunucudan çek → yerel teslimatları
     *  ekle/güncelle, sunucunun geri aldığı işleri kaldır. */
    suspend fun refreshBoard() {
        // Returns without changing anything when there is no client, the device is offline, the
        // client is not configured or the body is null. A 401 ends the session.
        val api = api ?: return
        if (!online || !api.isConfigured) return
        val (r, b) = api.board()
        if (r.status == 401) { sessionExpired(); return }
        val fetched = b ?: return
        // The board list starts with the open loads, and the driver's own job loads are appended
        // after them.
        val list = fetched.open.toMutableList()
        val serverIDs = fetched.jobs.map { it.id }.toSet()
        // Sürücünün aktif işleri.
        for (j in fetched.jobs) {
            // Jobs without a load are skipped here. Their ids still sit in serverIDs, so the
            // removal pass below keeps them.
            val l = j.load ?: continue
            list.add(l)
            // putIfAbsent keeps the earliest accept time for loads accepted on this device.
            boardAccepted.putIfAbsent(l.id, System.currentTimeMillis())
            if (extraDeliveries.any { it.id == j.id }) {
                // Mevcut teslimat — sunucudaki müşteri/adres/konum/telefon alanlarını tazele.
                extraDeliveries.indexOfFirst { it.id == j.id }.let { idx ->
                    if (idx >= 0) {
                        // For a job already known, only the server-owned customer, address, time,
                        // location and phone fields are replaced. Local fields of the delivery
                        // survive the copy.
                        val f = BoardRules.delivery(l, profile)
                        val cur = extraDeliveries[idx]
                        extraDeliveries[idx] = cur.copy(
                            cust = f.cust, addr = f.addr, when_ = f.when_,
                            geo = f.geo, lat = f.lat, lon = f.lon, mi = f.mi,
                            fromName = f.fromName, fromAddr = f.fromAddr,
                            fromPhone = f.fromPhone, toPhone = f.toPhone
                        )
                    }
                }
            } else {
                // For a new job the server state is applied. "delivered" marks the POD as sent,
                // and "enroute" or "arrived" accepts the trip at the server's progress, with
                // "arrived" forced to 100.
                extraDeliveries.add(BoardRules.delivery(l, profile))
                when (j.state) {
                    "delivered" -> updatePod(j.id) { it.sent = true; it.sentAt = System.currentTimeMillis() }
                    "arrived", "enroute" -> {
                        val t = trip(j.id).copy()
                        TripRules.accept(t, j.prog)
                        if (j.state == "arrived") t.progress = 100.0
                        trips[j.id] = t
                    }
                }
                // Sunucu tarafından atanan işse bildir.
                if (l.assignedBy != null)
                    // Only loads that have an assigner raise an "assigned to you" notification.
                    push(Notif.Kind.JOB, T("İş size atandı") + " · ${l.id}", "${l.toShort} · ${l.city}")
            }
            // Runs for every job that has a load, new or existing, so the server's route leg and
            // loading status are merged each refresh.
            adoptServerLeg(j)
        }
        // Sunucunun listesinde olmayan işleri kaldır — gönderilmiş tutanaklı işler kalır.
        for (d in extraDeliveries.toList()) {
            // Deliveries missing from the server's job list are dropped, together with their trip,
            // POD and accept entries, unless their POD was already sent. The loop iterates a copy
            // so it can remove from the live list.
            if (d.id in serverIDs) continue
            if (pods[d.id]?.sent == true) continue
            extraDeliveries.removeAll { it.id == d.id }
            trips.remove(d.id); pods.remove(d.id)
            boardAccepted.remove("LD-" + d.id.removePrefix("DLV-"))
            // Leaves NAV or POD so the screen does not show a delivery that no longer exists.
            if (screen == DriverScreen.NAV || screen == DriverScreen.POD) screen = DriverScreen.HOME
            push(Notif.Kind.JOB, T("İş iptal edildi") + " · ${d.id}", "${d.custShort} · " + T("depo işi geri aldı"))
        }
        // Cleared and refilled rather than merged, so stale listings disappear.
        loads.clear(); loads.addAll(list)
        loadsFetchedAt = System.currentTimeMillis()
        lastBoardRefresh = System.currentTimeMillis()
        // Seçimi sıradaki açık işe çek.
        selectedID = curJob?.id ?: ""
        persist()
    }

    // ─── Push token'ını sunucuya kaydet.

    fun registerPushToken(token: String) {
        // Runs in the background and does nothing when no client exists.
        scope.launch { api?.registerPush(token) }
    }

    // ─── Bildirimler ──────────────────────────────────────────────────
    val unread: Int get() = notifs.count { !it.read }

    /**
     * Newest first. For example, the 61st notification drops the oldest at index 60. A silent push
     * still lands in the list and is saved, but shows neither a toast nor a system notification.
     */
    fun push(kind: Notif.Kind, title: String, body: String, silent: Boolean = false) {
        val n = Notif(kind = kind, title = title, body = body)
        notifs.add(0, n)
        if (notifs.size > 60) notifs.removeRange(60, notifs.size)
        if (!silent) {
            // Cancelling the previous timer first lets each toast stay the full four seconds.
            toastJob?.cancel(); toast = n
            toastJob = scope.launch {
                delay(4_000); toast = null  // 4sn sonra otomatik kaybol
            }
            Notifier.show(ctx, title, body)   // sistem bildirimi
        }
        persist()
    }

    fun markRead(id: String) {
        // An unknown id changes nothing and skips the save.
        val i = notifs.indexOfFirst { it.id == id }
        if (i >= 0) { notifs[i] = notifs[i].copy(read = true); persist() }
    }

    fun markAllRead() { for (i in notifs.indices) notifs[i] = notifs[i].copy(read = true); persist() }

    /** Bildirime dokun → ilgili ekrana git. */
    fun open(n: Notif) {
        markRead(n.id)
        // LOAD opens the board, JOB opens home and SYS opens the device screen.
        screen = when (n.kind) {
            Notif.Kind.LOAD -> DriverScreen.BOARD
            Notif.Kind.JOB -> DriverScreen.HOME
            Notif.Kind.SYS -> DriverScreen.DEVICE
        }
    }

    /**
     * Reading a trip creates and stores a default one when none exists.
     */
    fun trip(id: String) = trips.getOrPut(id) { Trip() }

    /** Teslimatın güzergâh ayağını değiştir ve sunucuya bildir. */
    fun setNavLeg(id: String, leg: NavLeg) {
        // Returns early when the leg is unchanged, so repeated calls queue no duplicate NAV_LEG
        // entries.
        val t = trip(id)
        if (t.leg == leg) return
        trips[id] = t.copy().apply { this.leg = leg }
        outbox.enqueue(OutboxEntry.Kind.NAV_LEG, "$id · " + T("güzergâh") + " · ${leg.wire}",
            "nav_leg · ${leg.wire}",
            mapOf("delivery" to id, "leg" to leg.wire))
        persist()
    }

    /** Sunucudan gelen güzergâh ayağını ve yükleme durumunu yerel kayda kaynaştır. */
    private fun adoptServerLeg(j: APIClient.ServerJob) {
        // Nothing happens when there is no local trip and the server shows neither movement nor a
        // loading record, so untouched jobs do not fill trips with blank entries.
        val existing = trips[j.id]
        if (existing == null && !(j.state == "enroute" || j.state == "arrived" || j.hasLoading)) {
            return
        }
        val t = existing ?: trip(j.id)
        // NavLeg.merge chooses the leg from the local leg, the server's leg and whether a loading
        // record exists. The trip is replaced only when the result differs.
        val leg = NavLeg.merge(t.leg, j.navLeg, j.hasLoading)
        if (leg != t.leg) {
            val nt = t.copy()
            nt.leg = leg
            trips[j.id] = nt
        }
        // A loading record that exists on the server marks the local one as sent, which also makes
        // loadingPending() false.
        if (j.hasLoading && !loading(j.id).sent) {
            updateLoading(j.id) { it.sent = true; it.sentAt = System.currentTimeMillis() }
        }
    }

    /**
     * Reading a POD record creates and stores a blank one when none exists.
     */
    fun pod(id: String) = pods.getOrPut(id) { PODRecord() }

    /** Teslimat başına yükleme tutanakları. */
    val loadings = mutableStateMapOf<String, LoadingRecord>()

    fun loading(id: String): LoadingRecord = loadings.getOrPut(id) { LoadingRecord() }

    /**
     * Copies the record, changes the copy, puts it back so the snapshot map notifies, and saves.
     */
    private fun updateLoading(id: String, f: (LoadingRecord) -> Unit) {
        val r = loading(id).copy(); f(r); loadings[id] = r; persist()
    }

    /** Yükleme tutanağı bekleniyor mu — yolculuk açık, ayak DIRECT değil ve tutanak gönderilmemiş. */
    fun loadingPending(id: String): Boolean {
        // Pending only while the trip is on, the leg is not DIRECT and the loading record is
        // unsent.
        val t = trip(id)
        if (!TripRules.isOn(t) || t.leg == NavLeg.DIRECT) return false
        return !loading(id).sent
    }

    /** Sıradaki teslimat için yükleme ekranını aç. */
    fun openLoading(): Boolean {
        // Targets curJob and selects it, because the loading screen reads the selected delivery.
        val d = curJob ?: return false
        selectedID = d.id
        screen = DriverScreen.LOADING
        return true
    }

    /** Yükleme fotoğrafı ekle/sil; çekilen dosya yükleme kuyruğuna alınır. */
    fun setLoadingPhoto(id: String, slot: Int, taken: Boolean, fileName: String? = null) {
        // Photos are frozen once the loading record is sent.
        if (loading(id).sent) return
        updateLoading(id) {
            val p = it.photoSlots.toMutableList(); val files = it.photoFiles.toMutableList()
            // Slots outside the lists are ignored. Removing a photo deletes its stored file and
            // blanks the name.
            if (slot in p.indices) p[slot] = taken
            if (slot in files.indices) {
                // Silinen fotoğrafın dosyası da temizlenir.
                if (!taken) { PhotoStore.delete(ctx, files[slot]); files[slot] = "" }
                else if (fileName != null) files[slot] = fileName
            }
            it.photoSlots = p; it.photoFiles = files
        }
        // Upload keys use 1-based slots. For example, slot 0 of delivery DLV-7 becomes
        // "load-DLV-7-1".
        if (taken && fileName != null) outbox.enqueueUpload(fileName, "load-$id-${slot + 1}", "image/jpeg")
    }

    /** Yükleyici bilgileri; verilen kimlik fotoğrafı küçültülüp JPEG olarak
     *  saklanır, geçici dosya silinir. */
    fun setLoaderInfo(id: String, name: String, badge: String, sealNo: String, idPhoto: File? = null) {
        if (loading(id).sent) return
        // The temporary ID photo is decoded at half width and height (inSampleSize 2), saved as
        // JPEG under "lid-<id>" and then deleted whether saving worked or not. A failed decode or
        // an exception leaves the path null, and the stored photo stays as it was.
        val imagePath = idPhoto?.takeIf { it.exists() }?.let { tmp ->
            val saved = try {
                val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
                BitmapFactory.decodeFile(tmp.absolutePath, opts)?.let { bmp ->
                    PhotoStore.saveJPEG(ctx, bmp, "lid-$id").also { bmp.recycle() }
                }
            } catch (_: Throwable) { null }
            tmp.delete()
            saved
        }
        updateLoading(id) {
            it.loaderName = name.trim(); it.loaderBadge = badge.trim(); it.sealNo = sealNo.trim()
            if (imagePath != null) {
                // A new ID photo replaces the old one, and the old file is deleted first.
                if (it.idPhotoFile.isNotBlank()) PhotoStore.delete(ctx, it.idPhotoFile)
                it.idPhotoFile = imagePath
            }
        }
        // Only a successfully saved ID photo is queued for upload.
        imagePath?.let { outbox.enqueueUpload(it, "lid-$id", "image/jpeg") }
    }

    fun setLoadingSignature(id: String, strokes: List<List<SigPoint>>) {
        // Signatures are frozen once the loading record is sent.
        if (loading(id).sent) return
        updateLoading(id) { it.signature = strokes }
    }

    fun submitLoading(id: String) {
        // Needs a known delivery and a record that LoadingRules.canSubmit accepts. The payload is
        // built from the record as it was before being marked sent, plus the last known GPS fix,
        // or empty strings when there is none.
        val d = deliveries.firstOrNull { it.id == id } ?: return
        val r = loading(id)
        if (!LoadingRules.canSubmit(r)) return
        updateLoading(id) { it.sent = true; it.sentAt = System.currentTimeMillis() }
        outbox.enqueue(OutboxEntry.Kind.LOADING, "$id · " + T("yükleme tutanağı"),
            "loading · ${r.loaderName}",
            mapOf("delivery" to id, "load" to d.cont, "loaderName" to r.loaderName,
                  "loaderBadge" to r.loaderBadge, "sealNo" to r.sealNo,
                  "photos" to r.photoCount.toString(),
                  "signature" to r.sigTaken.toString(),
                  "idPhoto" to (r.idPhotoFile.isNotBlank()).toString(),
                  // Son bilinen konum (yoksa boş).
                  "lat" to (location.last?.latitude?.toString() ?: ""),
                  "lon" to (location.last?.longitude?.toString() ?: "")))
        // Moves the leg to DEPOT_DONE unless the trip is DIRECT. setNavLeg() reports the change
        // through the outbox.
        if (trip(id).leg != NavLeg.DIRECT) {
            setNavLeg(id, NavLeg.DEPOT_DONE)
        }
        push(Notif.Kind.JOB, T("Yükleme tutanağı gönderildi"), "$id · ${r.loaderName}")
        // Restarting the loop runs a sync tick at once, so the new record is sent promptly.
        startAutoSync()
    }

    /**
     * The POD counterpart of updateLoading(): copy, change, replace, save.
     */
    internal fun updatePod(id: String, f: (PODRecord) -> Unit) {
        val r = pod(id).copy(); f(r); pods[id] = r; persist()
    }

    /**
     * Does nothing when the trip is already on. Otherwise it accepts the trip at 2% progress,
     * reports "enroute" at prog 2, posts a silent notification and starts the telemetry loop.
     */
    fun startTrip(id: String) {
        val t = trip(id).copy()
        if (TripRules.isOn(t)) return
        TripRules.accept(t, 2.0)
        trips[id] = t
        val d = deliveries.firstOrNull { it.id == id }
        // Yolculuk başlangıcı sunucuya bildirilir.
        outbox.enqueue(OutboxEntry.Kind.TELEMETRY, "$id · " + T("yola çıkıldı"), "trip_start",
            mapOf("delivery" to id, "state" to "enroute", "prog" to "2"))
        push(Notif.Kind.JOB, T("Yola çıkıldı") + " · $id", d?.custShort ?: "", silent = true)
        startTelemetry()
        persist()
    }

    /** [startTrip] ile aynı. */
    fun acceptTrip(id: String) = startTrip(id)

    /**
     * Advances the trip through TripRules. Arrival goes through onArrived(). Otherwise the new
     * progress is queued as telemetry.
     */
    fun advanceTrip(id: String) {
        val t = trip(id).copy(); TripRules.advance(t); trips[id] = t
        if (TripRules.arrived(t)) onArrived(id)
        else outbox.enqueue(OutboxEntry.Kind.TELEMETRY, "$id · " + T("konum"),
            "telemetry · %${t.progress.toInt()}",
            mapOf("delivery" to id, "state" to "enroute", "prog" to t.progress.toInt().toString()))
        persist()
    }

    /** Navigasyon varışı algıladı — yolculuk varmış sayılır. */
    fun arriveFromNavigation(id: String, remainingM: Double) {
        // Idempotent: a trip that has already arrived is left alone. Otherwise it forces 100%
        // progress, stamps the arrival time and runs the arrival handling.
        val t = trip(id).copy()
        if (TripRules.arrived(t)) return
        t.progress = 100.0; t.arrivedAt = System.currentTimeMillis()
        trips[id] = t
        onArrived(id)
    }

    /**
     * Queues an "arrived" telemetry entry at 100 and notifies that the POD can now be opened.
     */
    private fun onArrived(id: String) {
        val d = deliveries.firstOrNull { it.id == id }
        outbox.enqueue(OutboxEntry.Kind.TELEMETRY, "$id · " + T("varış"), "telemetry · %100",
            mapOf("delivery" to id, "state" to "arrived", "prog" to "100"))
        push(Notif.Kind.JOB, T("Teslim noktasına ulaşıldı"), (d?.custShort ?: "") + " · " + T("tutanak açılabilir"))
        persist()
    }

    /** Telemetri döngüsü — her `telemetrySeconds` saniyede bir tick; sıradaki
     *  iş hareket halinde değilse durur. */
    fun startTelemetry() {
        // Only one loop runs at a time. Each pass waits cfg.telemetrySeconds, so 15 gives 15 000
        // ms, and then ticks. The loop ends when there is no curJob or its trip has stopped
        // moving.
        if (telemetryJob?.isActive == true) return
        telemetryJob = scope.launch {
            while (true) {
                delay(cfg.telemetrySeconds * 1000L)
                telemetryTick()
                if (!TripRules.moving(trip(curJob?.id ?: return@launch))) break
            }
        }
    }

    /** Gerçek konum yerine kullanılacak sanal konum; null ise GPS kullanılır. */
    var navFixOverride: (() -> Pair<Double, Double>?)? = null

    /** Kalan mesafeden ilerlemeyi hesapla; konum paylaşımı açıksa sunucuya gönder. */
    fun telemetryTick() {
        // Works only on curJob and only while its trip is moving. With neither an override nor a
        // usable GPS distance, it returns without changes.
        val d = curJob ?: return
        val t = trip(d.id).copy()
        if (!TripRules.moving(t)) return
        val sim = navFixOverride?.invoke()
        val remaining: Double = if (sim != null) {
            FloatArray(1).also { Location.distanceBetween(sim.first, sim.second, d.lat, d.lon, it) }[0].toDouble()
        } else {
            location.distanceTo(d.lat, d.lon) ?: return
        }
        // Toplam mesafe ilk ölçümde sabitlenir.
        val target = tripTotalM.getOrPut(d.id) { max(remaining, d.mi * 1609.34) }
        val next = TripRules.progress(target, remaining)
        // A noisy fix that briefly increases the distance cannot lower the shown progress.
        t.progress = max(t.progress, next)   // asla geri gitme
        if (next >= 100) t.arrivedAt = System.currentTimeMillis()
        trips[d.id] = t
        // Location is sent only when sharing is enabled, with empty lat/lon when there is no fix.
        // The state reports "arrived" once progress reaches 100.
        if (cfg.shareLocation) {
            val lat = sim?.first ?: location.last?.latitude
            val lon = sim?.second ?: location.last?.longitude
            outbox.enqueue(OutboxEntry.Kind.TELEMETRY, "${d.id} · " + T("konum"),
                "telemetry · %" + t.progress.toInt() + (if (sim != null) " · sim" else ""),
                mapOf("delivery" to d.id, "state" to if (next >= 100) "arrived" else "enroute",
                      "prog" to t.progress.toInt().toString(),
                      "leg" to t.leg.wire,
                      "lat" to (lat?.toString() ?: ""), "lon" to (lon?.toString() ?: ""),
                      "sim" to if (sim != null) "1" else "0"))
        }
        if (next >= 100) onArrived(d.id)
        persist()
    }

    /**
     * Needs both location permission and at least one received fix.
     */
    val hasLiveGPS: Boolean get() = location.isAuthorized && location.last != null

    /** Teslimatın kolilerini etkin RFID okuyucusuyla okut. */
    fun startScan(id: String) {
        // Does nothing for an unknown delivery, while a scan is already running, or once the scan
        // already passes PODRules.scanOK. The finally block clears scanning even when the scan
        // throws or is cancelled.
        val d = deliveries.firstOrNull { it.id == id } ?: return
        val r = pod(id)
        if (scanning || PODRules.scanOK(d, r)) return
        val reader = readers.active
        scanning = true
        val already = PODRules.scanned(d, r)
        scope.launch {
            try {
                scanMissingCartons(reader, d, already, id)
            } finally {
                scanning = false
            }
        }
    }

    /**
     * Identity is frozen once the POD is sent. Each capture also queues a POD_IDENTITY event.
     */
    fun setIdentity(id: String, r: IDResult) {
        if (pod(id).sent) return
        updatePod(id) { it.idTaken = true; it.idName = r.name; it.idType = r.idType; it.idNo = r.idNo }
        outbox.enqueue(OutboxEntry.Kind.POD_IDENTITY, "$id · " + T("kimlik"), "pod_identity · ${r.idType}",
            mapOf("delivery" to id, "idType" to r.idType, "idNo" to r.idNo, "who" to r.name))
    }
    fun clearIdentity(id: String) {
        if (pod(id).sent) return
        updatePod(id) { it.idTaken = false; it.idName = null; it.idType = null; it.idNo = null }
    }
    /**
     * Stored even when empty, but only a non-empty signature queues an event, carrying the stroke
     * count.
     */
    fun setSignature(id: String, strokes: List<List<SigPoint>>) {
        if (pod(id).sent) return
        updatePod(id) { it.signature = strokes }
        if (strokes.isNotEmpty()) outbox.enqueue(OutboxEntry.Kind.POD_SIGNATURE, "$id · " + T("imza"), "pod_signature",
            mapOf("delivery" to id, "strokes" to strokes.size.toString()))
    }
    fun clearSignature(id: String) { if (!pod(id).sent) updatePod(id) { it.signature = emptyList() } }
    /**
     * A captured photo queues both the file upload (key "pod-<id>-<slot+1>") and a POD_PHOTO
     * event, then tries the upload at once instead of waiting for the sync loop.
     */
    fun setPhoto(id: String, slot: Int, taken: Boolean, fileName: String? = null) {
        if (pod(id).sent) return
        updatePod(id) {
            val p = it.photoSlots.toMutableList(); val files = it.photoFiles.toMutableList()
            if (slot in p.indices) p[slot] = taken
            if (slot in files.indices) {
                if (!taken) { PhotoStore.delete(ctx, files[slot]); files[slot] = "" }
                else if (fileName != null) files[slot] = fileName
            }
            it.photoSlots = p; it.photoFiles = files
        }
        if (taken && fileName != null) {
            // 1) fotoğraf dosyası yükleme kuyruğuna alınır.
            outbox.enqueueUpload(fileName, "pod-$id-${slot + 1}", "image/jpeg")
            // 2) fotoğraf çekildi olayı kayıt kuyruğuna alınır.
            outbox.enqueue(OutboxEntry.Kind.POD_PHOTO, "$id · " + T("fotoğraf") + " ${slot + 1}", "pod_photo",
                mapOf("delivery" to id, "slot" to (slot + 1).toString()))
            // Yüklemeyi hemen dene.
            scope.launch { flushUploads() }
        }
    }

    /** Teslim tutanağını gönder (kuyruğa al) ve senkronu başlat. */
    fun submitPOD(id: String) {
        // Submits only when PODRules.canSubmit passes. Identity fields fall back to the delivery's
        // expected values when none were captured. It then returns home and starts a full sync.
        val d = deliveries.firstOrNull { it.id == id } ?: return
        val r = pod(id)
        if (!PODRules.canSubmit(d, r)) return
        updatePod(id) { it.sent = true; it.sentAt = System.currentTimeMillis() }
        outbox.enqueue(OutboxEntry.Kind.DELIVERY_CLOSE, "$id · " + T("teslim kaydı"), "delivery_close · ${d.exp} " + T("koli"),
            mapOf("delivery" to id, "cases" to d.exp.toString(), "who" to (r.idName ?: d.who),
                  "idType" to (r.idType ?: d.idType), "idNo" to (r.idNo ?: d.idNo)))
        push(Notif.Kind.JOB, T("Teslim kaydı gönderildi") + " · $id", d.custShort)
        podJob = null; screen = DriverScreen.HOME
        scope.launch { syncNow() }
        persist()
    }

    // ─── Bağlantı ve istemci ──────────────────────────────────────────

    val queueCount: Int get() = outbox.pendingCount

    /**
     * Always the outbox's current client, so it changes whenever refreshClient() runs.
     */
    val api: APIClient? get() = outbox.client

    /**
     * Touch target sizes derived from the glove setting.
     */
    val hit: HitMetrics get() = HitMetrics(cfg.glove)

    fun refreshClient() {
        // Must run after any change to the server URL, the device token or the access code,
        // because the client captures all three when it is built.
        outbox.client = APIClient(cfg.serverURL, cfg.deviceToken, profile.accessCode)
    }

    fun toggleOnline() {
        // Re-checks reachability instead of flipping the flag, and flushes the queue when online
        // with entries waiting.
        online = reachability.check()
        if (online && queueCount > 0) scope.launch { outbox.flush(true) }
    }

    // ─── Otomatik senkron ─────────────────────────────────────────────

    fun startAutoSync() {
        // Cancels any earlier loop, so calling it repeatedly leaves one loop. The first tick runs
        // immediately, then one every 30 s.
        autoSyncJob?.cancel()
        autoSyncJob = scope.launch {
            autoSyncTick(true)
            while (true) {
                delay(30_000)
                autoSyncTick(true)
            }
        }
    }

    fun stopAutoSync() {
        autoSyncJob?.cancel()
        autoSyncJob = null
    }

    /** Bekleyen yüklemeleri ve kuyruğu gönder; istenirse (POD ekranı dışında,
     *  son tazelemeden 10 sn geçtiyse) panoyu tazele. */
    suspend fun autoSyncTick(withBoard: Boolean) {
        // Needs auto sync enabled and an open session. Reachability is re-checked only when
        // currently marked offline.
        if (!cfg.autoSync || !authed) return
        if (!online) online = reachability.check()
        if (!online) return
        if (outbox.pendingUploads.isNotEmpty()) flushUploads()
        if (outbox.pendingCount > 0 && !outbox.isSending) outbox.flush(true)
        // The board is skipped on the POD screen so a refresh cannot pull the open delivery away.
        // It is also skipped within 10 s of the last refresh: a refresh at t = 100 000 ms and a
        // tick at 109 000 ms differ by 9 000, so nothing is fetched.
        if (!withBoard || screen == DriverScreen.POD) return
        val last = lastBoardRefresh
        if (last != null && System.currentTimeMillis() - last <= 10_000L) return
        refreshBoard()
    }

    /** Bağlantı geri geldiğinde bekleyen kayıtları gönder ve panoyu tazele. */
    private suspend fun resyncOnline() {
        // Called from the reachability callback only when auto sync is on. Unlike autoSyncTick(),
        // it flushes uploads without first checking that any are pending.
        if (!authed) return
        flushUploads()
        if (outbox.pendingCount > 0 && !outbox.isSending) outbox.flush(true)
        if (screen != DriverScreen.POD) {
            val last = lastBoardRefresh
            if (last == null || System.currentTimeMillis() - last > 10_000L)
                refreshBoard()
        }
    }

    private suspend fun flushUploads() {
        // Upload names resolve to PhotoStore files. A missing file resolves to null.
        outbox.flushUploads(online) { name ->
            PhotoStore.file(ctx, name).takeIf { it.exists() }
        }
    }

    // ─── Senkron ──────────────────────────────────────────────────────

    suspend fun syncNow() {
        // Manual full sync: rebuild the client, re-check connectivity, flush uploads and queue,
        // then refresh the board. It reports completion only when a sync has happened and nothing
        // is left pending.
        refreshClient()
        online = reachability.check()
        flushUploads()
        outbox.flush(online)
        refreshBoard()
        if (outbox.lastSyncAt != null && outbox.pendingCount == 0)
            push(Notif.Kind.SYS, T("Senkron tamamlandı"), T("Tüm kayıtlar sunucuya iletildi."))
    }

    // ─── Güvenlik ─────────────────────────────────────────────────────

    fun touch() { lastInteraction = System.currentTimeMillis() }

    /** Arka plana geçiş zamanını kaydet. */
    fun onEnterBackground() { backgroundedAt = System.currentTimeMillis(); persist() }

    /** Arka planda (ya da son etkileşimden beri) geçen süre eşiği aşmışsa kilitle;
     *  ardından bağlantıyı yokla ve oturum açıksa otomatik senkronu sürdür. */
    fun onEnterForeground() {
        // Without a session there is nothing to lock or sync, so only the connectivity flag is
        // refreshed.
        if (!authed) {
            backgroundedAt = null
            online = reachability.check()
            return
        }
        // Idle time counts from backgrounding when known, otherwise from the last interaction. For
        // example, lockMinutes 5 gives a 300 000 ms threshold, and 6 minutes away gives 360 000
        // ms, which locks and audits "6 dk".
        val threshold = cfg.lockMinutes * 60_000L
        val now = System.currentTimeMillis()
        val idle = now - (backgroundedAt ?: lastInteraction)
        if (authed && idle > threshold) {
            lock()
            auditEvent("otomatik kilit", "${idle / 60_000} dk hareketsiz")
        }
        backgroundedAt = null
        online = reachability.check()
        // Checked again after a possible lock, so a session that just locked does not restart
        // sync.
        if (authed) {
            startAutoSync()
            scope.launch { autoSyncTick(true) }
        }
    }

    /** Hareketsizlik kilidi — navigasyon ekranı hariç. */
    fun inactivityCheck() {
        // The NAV screen is exempt, so a driver following navigation without touching the screen
        // is not locked out.
        val threshold = cfg.lockMinutes * 60_000L
        if (authed && screen != DriverScreen.NAV && System.currentTimeMillis() - lastInteraction > threshold) {
            lock()
            auditEvent("otomatik kilit", "hareketsizlik")
        }
    }

    fun boot() {
        // The key store is initialized before any store that reads secrets, and the snapshot is
        // restored before the font scale reads cfg.
        Vault.init(ctx)   // gizli anahtar deposu
        Lang.init(ctx)    // kaydedilmiş dili yükle
        lang = Lang.current
        DriverStore.load(ctx)?.let { restore(it) }
        // fontSz is clamped to 0..2 before it is used as an index into TextScale.entries.
        Typo.bodyScale = TextScale.entries[cfg.fontSz.coerceIn(0, 2)].factor
        accessCode = AccessCodeStore.read()
        // A stored token takes precedence over whatever token the restored cfg held.
        TokenStore.read()?.let { cfg = cfg.copy(deviceToken = it) }
        pinIsCustom = PinStore.isCustom()
        refreshClient()
        Notifier.ensureChannel(ctx)   // sistem bildirim kanalı
        // The callbacks are wired before reachability starts, so the first change already updates
        // online and triggers a resync.
        outbox.onUnauthorized = { sessionExpired() }
        reachability.onChange = { on ->
            online = on
            // Bağlantı geldiğinde sessizce senkronla.
            if (on && cfg.autoSync) scope.launch { resyncOnline() }
        }
        reachability.start()
        online = reachability.check()
        scope.launch { bootFlush() }   // açılışta kuyruğu gönder
        // Location updates start only with permission, at the telemetry interval.
        if (location.hasPermission()) location.start(cfg.telemetrySeconds)
        // Erişim kodu yoksa ya da oturum kapalıysa ana ekrandan başla.
        screen = if (!needsAccessCode && authed) screen else DriverScreen.HOME
        // Hareketsizlik denetimi — otomatik kilit.
        scope.launch {
            // The check runs every 30 s, so a lock can land up to 30 s after the threshold passes.
            // Süresi dolan PIN kilidi de aynı döngüde temizlenir, tuş takımı yeniden açılır.
            while (true) { delay(30_000); inactivityCheck(); clearExpiredLock() }
        }
    }

    /**
     * Saves directly instead of through the debounce, so the final state is written even if the
     * scope's pending jobs never run.
     */
    fun shutdown() {
        reachability.stop(); location.stop(); stopAutoSync()
        DriverStore.save(ctx, snapshot())
    }

    // ─── Kalıcılık ────────────────────────────────────────────────────

    fun snapshot() = DriverSnapshot(
        cfg, screen.name.lowercase(),
        boardAccepted.toMutableMap(), extraDeliveries.toMutableList(),
        selectedID, trips.toMutableMap(), pods.toMutableMap(), loadings.toMutableMap(),
        outbox.entries.toMutableList(), podStep, podJob, notifs.toMutableList(),
        serverProfile, loads.toMutableList(), loadsFetchedAt,
        outbox.pendingUploads.toMutableList(),
        failedAttempts, lockedUntil
    )

    /**
     * Debounce: each call cancels the pending save and schedules a new one 400 ms later, so a
     * burst of changes produces a single write. The snapshot is taken when the save runs and
     * reflects the latest state.
     */
    fun persist() {
        persistJob?.cancel()
        persistJob = scope.launch { delay(400); DriverStore.save(ctx, snapshot()) }
    }

    /**
     * Adds to the existing collections without clearing them, which assumes the empty state at
     * boot. The lock fields are restored before clearExpiredLock() so an expired lock is dropped
     * at once, and the outbox queue and pending uploads come last.
     */
    private fun restore(s: DriverSnapshot) {
        cfg = s.cfg
        boardAccepted.putAll(s.boardAccepted)
        extraDeliveries.addAll(s.extraDeliveries)
        selectedID = s.selectedID
        trips.putAll(s.trips); pods.putAll(s.pods); loadings.putAll(s.loadings)
        podStep = s.podStep; podJob = s.podJob
        notifs.addAll(s.notifs)
        serverProfile = s.profile
        loads.addAll(s.loads); loadsFetchedAt = s.loadsFetchedAt
        failedAttempts = s.failedAttempts; lockedUntil = s.lockedUntil
        clearExpiredLock()   // süresi dolmuş kilit kalıcı bloklamasın
        outbox.restore(s.queue, s.pendingUploads)
    }

    /**
     * Identity read from a document and passed to setIdentity().
     */
    data class IDResult(val name: String, val idType: String, val idNo: String)
}
