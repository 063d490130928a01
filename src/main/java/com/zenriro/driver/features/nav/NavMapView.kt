/*
 * Draws a route, a destination and a live position on a MapLibre map inside Compose, keeping the
 * map, its style and what was last drawn in a remembered holder. Map and style arrive
 * asynchronously, and each arrival bumps a counter that update reads, so update runs again. Update
 * goes in order: swap the style if it changed, redraw the route if the route or destination
 * changed, move the position marker, then follow the driver or fit the route once.
 */
package com.zenriro.driver.features.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * MapLibre haritası: rota çizgisi ([traffic] altlık + [accent] çizgi), hedef ve konum işaretleri.
 * [following] açıkken kamera sürücüyü izler; kapalıyken her yeni rota bir kez kadraja sığdırılır.
 * Haritayı elle kaydırmak [onUserGesture] çağırır.
 */
@Composable
fun NavMapView(
    styleUrl: String,
    coords: List<GeoPoint>,
    destination: GeoPoint?,
    here: NavFix?,
    following: Boolean,
    accent: Color,
    traffic: Color,
    modifier: Modifier = Modifier,
    onUserGesture: () -> Unit,
) {
    val holder = remember { NavMapHolder() }
    // Harita ve stil eşzamansız gelir; her gelişte sayaç artar ve update yeniden çalışır.
    var loads by remember { mutableIntStateOf(0) }
    // The camera listener is registered once in factory, so it reads the latest callback through
    // this state.
    val gesture by rememberUpdatedState(onUserGesture)
    AndroidView(
        factory = { ctx ->
            MapLibre.getInstance(ctx)
            MapView(ctx).apply {
                // The MapView's lifecycle is driven by hand here and ended in onRelease.
                onCreate(null); onStart()
                // Only user gestures call back; the camera moves this code makes with
                // animateCamera and moveCamera don't.
                getMapAsync { map ->
                    map.addOnCameraMoveStartedListener { reason ->
                        if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) gesture()
                    }
                    holder.map = map; loads++
                }
            }
        },
        modifier = modifier,
        onRelease = { it.onStop(); it.onDestroy() },
        update = {
            loads
            val map = holder.map ?: return@AndroidView
            // Stil değişince (gece/gündüz) yeni stil yüklenir, çizgi ve işaretler yeniden kurulur.
            if (holder.styleUri != styleUrl) {
                // Setting routeStamp to -1 forces the route to be drawn again once the new style
                // is in. Update stops here until the style callback bumps the counter.
                holder.styleUri = styleUrl; holder.style = null; holder.routeStamp = -1
                map.setStyle(styleUrl) { st -> holder.style = st; loads++ }
                return@AndroidView
            }
            if (holder.style == null) return@AndroidView
            val stamp = (coords to destination).hashCode() and Int.MAX_VALUE
            if (holder.routeStamp != stamp) {
                // The stamp is masked to a non-negative value, so it can never equal -1; a hash of
                // -5 becomes 2147483643. Each new route also gets one fresh fit.
                holder.routeStamp = stamp; holder.fitted = false
                // Removing all annotations also removes the position marker, so its handle is
                // dropped and the next step adds a new one.
                map.removeAnnotations(); holder.hereMarker = null
                val line = coords.map { LatLng(it.lat, it.lon) }
                // The wider traffic line is added first and the accent line over it, which leaves
                // a 2-unit edge on each side.
                map.addPolyline(PolylineOptions().addAll(line).color(traffic.toArgb()).width(10f))
                map.addPolyline(PolylineOptions().addAll(line).color(accent.toArgb()).width(6f))
                destination?.let { map.addMarker(MarkerOptions().position(LatLng(it.lat, it.lon))) }
            }
            if (here != null) {
                val at = LatLng(here.lat, here.lon)
                holder.hereMarker?.let { it.position = at } ?: run { holder.hereMarker = map.addMarker(MarkerOptions().position(at)) }
            }
            if (following && here != null) {
                // Following moves the camera on every update that has a fix, at zoom 16. Otherwise
                // the route is fitted once, with 80 px padding, and only when it has at least two
                // points to span a box.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(here.lat, here.lon), 16.0))
            } else if (!holder.fitted && coords.size >= 2) {
                holder.fitted = true
                val bounds = LatLngBounds.Builder().includes(coords.map { LatLng(it.lat, it.lon) }).build()
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80))
            }
        },
    )
}
