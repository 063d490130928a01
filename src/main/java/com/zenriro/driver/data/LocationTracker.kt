package com.zenriro.driver.data

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.Permissions

/**
 * Cihaz konumu: [LocationManager] sağlayıcılarından (GPS, ağ) gelen son fix [last].
 * İzin yoksa [start] bir şey yapmaz; izni çağıran ister.
 */
class LocationTracker(private val ctx: Context) {
    private val lm get() = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    var last: Location? by mutableStateOf(null); private set
    var isAuthorized: Boolean by mutableStateOf(hasPermission()); private set
    var isBackgroundAuthorized: Boolean by mutableStateOf(Permissions.hasBackgroundLocation(ctx)); private set

    private var listener: LocationListener? = null

    fun hasPermission(): Boolean = Permissions.hasLocation(ctx)

    /** İzin durumunu (arka plan dahil) yeniden okur. */
    fun refreshAuthorization() { isAuthorized = hasPermission(); isBackgroundAuthorized = Permissions.hasBackgroundLocation(ctx) }

    fun start(intervalSeconds: Int) {
        refreshAuthorization()
        if (!isAuthorized) return
        // Yeni aralıkla yeniden abone olunur.
        stop()
        val l = LocationListener { last = it }
        listener = l
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            runCatching {
                if (p !in lm.allProviders) return@runCatching
                lm.requestLocationUpdates(p, intervalSeconds * 1000L, 0f, l, ctx.mainLooper)
                if (last == null) lm.getLastKnownLocation(p)?.let { last = it }
            }
        }
    }

    fun stop() {
        listener?.let { runCatching { lm.removeUpdates(it) } }
        listener = null
    }

    /** Son fix'ten noktaya metre; fix yoksa null. */
    fun distanceTo(lat: Double, lon: Double): Double? {
        val l = last ?: return null
        return FloatArray(1).also { Location.distanceBetween(l.latitude, l.longitude, lat, lon, it) }[0].toDouble()
    }

    /** "41.01234, 28.97654" biçiminde son konum; fix yoksa null. */
    val coordinateText: String?
        get() = last?.let { String.format(Lang.current.locale, "%.5f, %.5f", it.latitude, it.longitude) }
}
