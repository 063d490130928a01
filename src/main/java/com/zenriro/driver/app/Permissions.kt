/*
 * Answers location-permission and location-service questions from a Context and opens system
 * settings screens. Each check reads the current state on every call and caches nothing. The two
 * request hooks are nullable callbacks that nothing in this object assigns, so they stay null
 * until outside code sets them.
 */
package com.zenriro.driver.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/** Izin durumu + ayar deep-link yardımcıları. */
object Permissions {
    /**
     * Null until assigned, so callers must use a safe call such as requestLocation?.invoke().
     */
    var requestLocation: (() -> Unit)? = null
    var requestBackgroundLocation: (() -> Unit)? = null

    /**
     * A fine or a coarse grant is enough, so approximate-only location still counts as granted.
     */
    fun hasLocation(ctx: Context): Boolean =
        granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Arka-plan konum (29+). Android 10 öncesi normal konum izni yeterli. */
    fun hasBackgroundLocation(ctx: Context): Boolean {
        // Below API 29 there is no separate background permission, so the foreground grant
        // decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return hasLocation(ctx)
        return granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    /** Cihaz geneli konum hizmeti açık mı (GPS/ağ). Belirlenemezse açık sayılır. */
    fun locationServiceOn(ctx: Context): Boolean {
        // A missing service, or one that is not a LocationManager, counts as on, so this check
        // fails open.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return true
        // An exception from either isProviderEnabled call also falls back to true.
        return runCatching {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(true)
    }

    /** Cihaz Konum ayar ekranı. */
    fun openLocationServiceSettings(ctx: Context) =
        open(ctx, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

    /** Bu uygulamanın ayar ekranı. */
    fun openAppSettings(ctx: Context) = open(
        ctx,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
    )

    private fun granted(ctx: Context, perm: String) =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

    private fun open(ctx: Context, intent: Intent) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen. Failures such as
        // ActivityNotFoundException are swallowed, so the call returns normally either way.
        runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
