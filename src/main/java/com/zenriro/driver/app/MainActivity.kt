/*
 * Hosts the Compose UI over a DriverState that it creates and boots in onCreate and shuts down in
 * onDestroy. Location tracking starts from three places: the permission result callback, onResume,
 * and requestLocationFlow. Each starts it only once location is granted. The Permissions object
 * holds two request lambdas that point at this activity while it lives. They are cleared when it
 * is destroyed. The startActivity overrides record when another screen was opened, and onStop uses
 * that time to decide whether to post a delayed Kiosk.bringToFront. onStart and onDestroy cancel
 * that post.
 */
package com.zenriro.driver.app

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.zenriro.driver.app.theme.ThemeMode
import com.zenriro.driver.app.theme.DarkPalette
import com.zenriro.driver.app.theme.LightPalette
import com.zenriro.driver.app.theme.LocalPalette

class MainActivity : FragmentActivity() {

    /**
     * Assigned in onCreate; onResume and onDestroy check isInitialized before touching it.
     */
    private lateinit var app: DriverState
    private var processObserver: DefaultLifecycleObserver? = null
    /**
     * Only the ASKED_LOCATION flag is stored here; it lets requestLocationFlow tell "never asked"
     * apart from "denied for good".
     */
    private val prefs by lazy { getSharedPreferences("olive.driver", MODE_PRIVATE) }

    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // A grant of either fine or coarse location starts telemetry at the configured interval.
        if (it[android.Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            it[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            app.location.start(app.cfg.telemetrySeconds)
        }
        // Runs whatever the user chose, so a denial is reflected as well as a grant.
        app.location.refreshAuthorization()
    }

    private val backgroundPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The boolean result is ignored; refreshAuthorization re-reads the current state instead.
        app.location.refreshAuthorization()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Lang.init(applicationContext)
        app = DriverState(applicationContext, lifecycleScope)
        app.boot()

        // These lambdas let code without an Activity start the permission dialogs; onDestroy sets
        // them back to null.
        Permissions.requestLocation = { requestLocationFlow() }
        Permissions.requestBackgroundLocation = { requestBackgroundFlow() }

        // Follows the whole process moving between foreground and background, not just this
        // activity. It is removed in onDestroy, so a recreated activity leaves none behind.
        androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) = app.onEnterForeground()
                override fun onStop(owner: LifecycleOwner) = app.onEnterBackground()
            }.also { processObserver = it }
        )

        askPermissions()

        setContent {
            val sysDark = isSystemInDarkTheme()
            val mode = app.cfg.theme
            // Keyed on mode and sysDark, so the palette is only rebuilt when one of them changes;
            // for example, AUTO with a dark system theme gives DarkPalette.
            val palette = remember(mode, sysDark) {
                when (app.cfg.theme) {
                    ThemeMode.DARK -> DarkPalette
                    ThemeMode.LIGHT -> LightPalette
                    ThemeMode.AUTO -> if (sysDark) DarkPalette else LightPalette
                }
            }
            CompositionLocalProvider(LocalPalette provides palette) {
                Box(Modifier.fillMaxSize().background(palette.bg)) { RootView(app) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a permission granted in app settings starts tracking when the
        // user comes back.
        if (::app.isInitialized) {
            app.location.refreshAuthorization()
            if (Permissions.hasLocation(this)) {
                app.location.start(app.cfg.telemetrySeconds)
            }
        }
    }

    private fun askPermissions() {
        val toAsk = mutableListOf<String>()
        if (!Permissions.hasLocation(this)) {
            toAsk += android.Manifest.permission.ACCESS_FINE_LOCATION
            toAsk += android.Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // Notifications need a runtime grant only from API 33, and Bluetooth connect and scan only
        // from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) toAsk += android.Manifest.permission.POST_NOTIFICATIONS
        // Bluetooth Connect/Scan — A12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            toAsk += android.Manifest.permission.BLUETOOTH_CONNECT
            toAsk += android.Manifest.permission.BLUETOOTH_SCAN
        }
        // When nothing is missing, the asked flag is left unchanged.
        if (toAsk.isEmpty()) return
        // The flag is written before launching, so a later missing rationale can be read as a
        // permanent denial; runCatching drops any launch exception.
        prefs.edit().putBoolean(ASKED_LOCATION, true).apply()
        runCatching { permissions.launch(toAsk.toTypedArray()) }
    }

    private fun requestLocationFlow() {
        if (Permissions.hasLocation(this)) {
            app.location.start(app.cfg.telemetrySeconds); return
        }
        val asked = prefs.getBoolean(ASKED_LOCATION, false)
        // For example, asked=false gives a normal request even though the rationale is false,
        // while asked=true with no rationale opens settings.
        val permanentlyDenied = asked &&
            !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)
        if (permanentlyDenied) {
            Permissions.openAppSettings(this); return
        }
        prefs.edit().putBoolean(ASKED_LOCATION, true).apply()
        runCatching {
            permissions.launch(arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }
    }

    private fun requestBackgroundFlow() {
        // Below API 29 background location is not a separate permission, so nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Permissions.hasLocation(this)) { requestLocationFlow(); return }
            if (!Permissions.hasBackgroundLocation(this)) {
                // Only API 29 requests it through a dialog; later versions go to app settings
                // instead.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    runCatching { backgroundPermission.launch(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) }
                } else {
                    Permissions.openAppSettings(this)
                }
            }
        }
    }

    private companion object { const val ASKED_LOCATION = "perm.location.asked" }

    // ─── Kiosk: dış ekran açılışlarını işaretle, arka plana düşünce tekrar ön plana ───
    private var externalLaunchAt = 0L
    /**
     * Every pending callback is cleared at once, so at most one bring-to-front is ever queued.
     */
    private val kioskHandler = android.os.Handler(android.os.Looper.getMainLooper())

    override fun startActivity(intent: android.content.Intent, options: Bundle?) {
        // SystemClock.elapsedRealtime is monotonic, so the 3-second window below is not affected
        // by wall-clock changes.
        externalLaunchAt = android.os.SystemClock.elapsedRealtime()
        super.startActivity(intent, options)
    }

    @Deprecated("ActivityResult API bunu çağırır; dış ekran işareti için gerekli")
    override fun startActivityForResult(intent: android.content.Intent, requestCode: Int, options: Bundle?) {
        // Covers launches made through startActivityForResult, which plain startActivity does not
        // see.
        externalLaunchAt = android.os.SystemClock.elapsedRealtime()
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onStop() {
        super.onStop()
        if (!Kiosk.managed(this)) return
        // Rotation or finishing stops the activity on purpose, so no return is scheduled.
        if (isChangingConfigurations || isFinishing) return
        // Son 3 saniye içinde dış ekran başlatıldıysa dokunma.
        if (android.os.SystemClock.elapsedRealtime() - externalLaunchAt < 3000) return
        // Ekran kapalıyken, kilitliyken ya da arama/çalma sürerken öne alma.
        val pm = getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
        // For example, a launch at 10,000 ms and a stop at 12,500 ms give 2,500 < 3000, so the
        // check above has already returned.
        if (!pm.isInteractive) return
        val km = getSystemService(android.content.Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
        if (km.isKeyguardLocked) return
        val am = getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
        val mode = am.mode
        if (mode == android.media.AudioManager.MODE_IN_CALL ||
            mode == android.media.AudioManager.MODE_IN_COMMUNICATION ||
            mode == android.media.AudioManager.MODE_RINGTONE) return
        // A 400 ms delay gives onStart the chance to cancel the post if the activity comes back by
        // itself.
        kioskHandler.removeCallbacksAndMessages(null)
        kioskHandler.postDelayed({ Kiosk.bringToFront(applicationContext) }, 400)
    }

    override fun onStart() {
        super.onStart()
        kioskHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        kioskHandler.removeCallbacksAndMessages(null)
        Permissions.requestLocation = null
        Permissions.requestBackgroundLocation = null
        // The process observer is removed so it does not call into a DriverState that has been
        // shut down.
        processObserver?.let { androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        if (::app.isInitialized) app.shutdown()
    }
}
