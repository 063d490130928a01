package com.zenriro.driver.features.nav

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.delay

/**
 * Emits driver fixes from `FusedLocationProviderClient` (without Play services: `LocationManager`). Call [start] to begin
 * updates (ignored without a location permission), [stop] to end them. The latest
 * fix is exposed as [last]; set [onFix] to receive each sample. Caller owns the
 * runtime-permission request.
 */
class NavLocationProvider(private val ctx: Context) {

    var onFix: ((NavFix) -> Unit)? = null
    private var callback: LocationCallback? = null
    private var listener: LocationListener? = null

    private val client: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(ctx)
    }

    /** True if fine or coarse location is granted. */
    fun hasPermission(): Boolean =
        ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun start(intervalMs: Long = 1000) {
        // Returns early while a callback is registered, so repeated calls never add a second
        // subscription.
        if (!hasPermission() || callback != null) return
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs)
            .setMinUpdateDistanceMeters(0f)
            .build()
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { publish(it) }
            }
        }
        callback = cb
        // Google Play hizmetleri olmayan cihazda (Robolectric dahil) fix'ler LocationManager'dan gelir.
        if (runCatching { ctx.packageManager.getPackageInfo("com.google.android.gms", 0) }.isFailure) {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val l = LocationListener { publish(it) }
            listener = l
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) runCatching {
                if (p !in lm.allProviders) return@runCatching
                lm.requestLocationUpdates(p, intervalMs, 0f, l, ctx.mainLooper)
                if (last == null) lm.getLastKnownLocation(p)?.let { publish(it) }
            }
            return
        }
        // Failures are swallowed and the callback stays set, so later start calls do nothing until
        // stop.
        runCatching { client.requestLocationUpdates(request, cb, ctx.mainLooper) }
        // Seed with the last known location if no fix has been published yet.
        runCatching {
            // The last known location may be null, and it is published only if no live fix arrived
            // first.
            client.lastLocation.addOnSuccessListener { loc -> loc?.let { if (last == null) publish(it) } }
        }
    }

    private fun publish(l: Location) {
        // Missing speed or accuracy becomes 0.0, so 0.0 does not tell absent from zero.
        val f = NavFix(
            lat = l.latitude,
            lon = l.longitude,
            bearing = if (l.hasBearing()) l.bearing.toDouble() else null,
            speedMps = if (l.hasSpeed()) l.speed.toDouble() else 0.0,
            accuracyM = if (l.hasAccuracy()) l.accuracy.toDouble() else 0.0,
        )
        last = f
        onFix?.invoke(f)
    }

    fun stop() {
        listener?.let { l -> runCatching { (ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(l) } }
        listener = null
        callback?.let { runCatching { client.removeLocationUpdates(it) } }
        callback = null
        // Clears the listener but keeps last, so set onFix again after a later start.
        onFix = null
    }

    /** Most recent published fix. */
    var last: NavFix? = null
        private set

    /**
     * Polls every 150 ms until a fix is available or [timeoutMs] elapses; returns the
     * fix, or null on timeout.
     */
    suspend fun awaitFix(timeoutMs: Long = 12_000): NavFix? {
        var waited = 0L
        while (last == null && waited < timeoutMs) {
            // Only delay time is counted, so the default 12_000 ms allows 80 polls. An existing
            // last, even from before stop, returns at once.
            delay(150); waited += 150
        }
        return last
    }
}
