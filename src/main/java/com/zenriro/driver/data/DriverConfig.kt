package com.zenriro.driver.data

import com.zenriro.driver.app.theme.ThemeMode
import org.json.JSONObject

/**
 * The driver's config and setup settings as one typed, persisted object.
 *
 * Enum-backed fields ([navEngine], [backupMaps], [telemetry],
 * [truckProfile], [camMode], [unit], [lock]) are stored as
 * integer indices and round-tripped through JSON under camelCase keys; [theme] is
 * stored by its enum name.
 */
data class DriverConfig(
    var navEngine: Int = 2,       // 2 = in-app navigation (default)
    var backupMaps: Int = 1,
    var telemetry: Int = 1,       // stored index → seconds [15,30,60]; default 30 s
    var shareLocation: Boolean = true,
    var truckProfile: Int = 0,
    var camMode: Int = 0,
    var sound: Boolean = true,
    var haptic: Boolean = true,
    var gpsStamp: Boolean = true,
    /** The server base URL. */
    var serverURL: String = "https://api.fleet-driver.example",
    var deviceToken: String = "",
    var autoSync: Boolean = true,
    var cellular: Boolean = true,
    var theme: ThemeMode = ThemeMode.AUTO,
    var fontSz: Int = 1,
    var glove: Boolean = true,
    var unit: Int = 1,
    var biometric: Boolean = true,
    var lock: Int = 1,            // stored index → minutes [1,5,15]; default 5 min
    var auditLog: Boolean = true,
    var wipe: Boolean = true,
) {
    /** Telemetry cadence in seconds. */
    val telemetrySeconds: Int get() = listOf(15, 30, 60)[telemetry.coerceIn(0, 2)]

    /** Auto-lock minutes. */
    val lockMinutes: Int get() = listOf(1, 5, 15)[lock.coerceIn(0, 2)]

    /** Whether navigation runs in-app. */
    val inAppNav: Boolean get() = navEngine == 2

    /**
     * Stores the raw indices rather than the derived seconds or minutes, and stores theme by its
     * enum name. Keys must match those fromJson reads, or the values fall back to defaults.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("navEngine", navEngine); put("backupMaps", backupMaps); put("telemetry", telemetry)
        put("shareLocation", shareLocation); put("truckProfile", truckProfile); put("camMode", camMode)
        put("sound", sound); put("haptic", haptic); put("gpsStamp", gpsStamp)
        put("serverURL", serverURL); put("deviceToken", deviceToken)
        put("autoSync", autoSync); put("cellular", cellular); put("theme", theme.name); put("fontSz", fontSz)
        put("glove", glove); put("unit", unit); put("biometric", biometric); put("lock", lock)
        put("auditLog", auditLog); put("wipe", wipe)
    }

    companion object {
        /**
         * Field-by-field restore over [DriverConfig]. A missing key takes the default; an empty
         * server URL or an unknown theme name keeps the default.
         */
        fun fromJson(o: JSONObject): DriverConfig {
            // Every fallback comes from this default instance, so changing a constructor default
            // also changes what a missing key restores to.
            val d = DriverConfig()
            // Indices are not range-checked here. telemetrySeconds and lockMinutes clamp on read,
            // so telemetry 7 yields 60 s and lock -1 yields 1 min. The ifEmpty catches a URL key
            // that is present but empty, which optString returns unchanged. An unknown theme name
            // makes valueOf throw, and the theme stays AUTO.
            val c = DriverConfig(
                navEngine = o.optInt("navEngine", d.navEngine),
                backupMaps = o.optInt("backupMaps", d.backupMaps),
                telemetry = o.optInt("telemetry", d.telemetry),
                shareLocation = o.optBoolean("shareLocation", d.shareLocation),
                truckProfile = o.optInt("truckProfile", d.truckProfile),
                camMode = o.optInt("camMode", d.camMode),
                sound = o.optBoolean("sound", d.sound),
                haptic = o.optBoolean("haptic", d.haptic),
                gpsStamp = o.optBoolean("gpsStamp", d.gpsStamp),
                serverURL = o.optString("serverURL", d.serverURL).ifEmpty { d.serverURL },
                deviceToken = o.optString("deviceToken", ""),
                autoSync = o.optBoolean("autoSync", d.autoSync),
                cellular = o.optBoolean("cellular", d.cellular),
                theme = runCatching { ThemeMode.valueOf(o.optString("theme", d.theme.name)) }.getOrDefault(d.theme),
                fontSz = o.optInt("fontSz", d.fontSz),
                glove = o.optBoolean("glove", d.glove),
                unit = o.optInt("unit", d.unit),
                biometric = o.optBoolean("biometric", d.biometric),
                lock = o.optInt("lock", d.lock),
                auditLog = o.optBoolean("auditLog", d.auditLog),
                wipe = o.optBoolean("wipe", d.wipe),
            )
            // A stored LAN, tunnel or legacy host is replaced with the default server URL.
            if (c.serverURL.startsWith("http://192.168.") || c.serverURL.contains("trycloudflare.com") || c.serverURL.contains("legacy-fleet.example")) c.serverURL = d.serverURL
            return c
        }
    }
}
