/*
 * Builds Google Maps fallback links: navigation and geo intent URIs, a web directions URL and a
 * Play Store link, plus localized advice text. Coordinates go through fmt and free text goes
 * through encode, which TruckNavApp also uses for its deep links.
 */
package com.zenriro.driver.domain

import com.zenriro.driver.app.T
import java.net.URLEncoder
import java.util.Locale

/**
 * Navigatör kaydı. Filo için asıl navigasyon profesyonel bir tır navigatörüdür
 * (CoPilot Truck veya Sygic Truck) —
 * bkz. [TruckNavApp]. Google Maps yalnız yedek.
 */
object TruckNav {

    const val GOOGLE_MAPS_NAME = "Google Maps"
    const val GOOGLE_MAPS_PKG = "com.google.android.apps.maps"

    // ── Google Maps (yalnız yedek yol) ─────────────────────────────────

    val googleMapsPlayStoreUrl: String
        get() = "https://play.google.com/store/apps/details?id=$GOOGLE_MAPS_PKG"

    fun googleNavigationUrl(lat: Double, lon: Double): String =
        "google.navigation:q=${fmt(lat)},${fmt(lon)}"

    fun geoUrl(lat: Double, lon: Double, label: String): String {
        val c = "${fmt(lat)},${fmt(lon)}"; return "geo:$c?q=$c(${encode(label)})"
    }

    /**
     * The 0,0 center with a q query asks the map app for a text search rather than a fixed point.
     */
    fun geoSearchUrl(address: String): String = "geo:0,0?q=${encode(address)}"

    fun webMapsUrl(origin: String, destination: String): String =
        "https://www.google.com/maps/dir/?api=1" +
            "&origin=${encode(origin)}" +
            "&destination=${encode(destination)}" +
            "&travelmode=driving"

    /**
     * URLEncoder turns spaces into "+", so they are rewritten, e.g. "Main St" becomes "Main%20St".
     */
    fun encode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Locale.US keeps a dot as the decimal separator, with six decimals, e.g. 41.5 gives
     * "41.500000".
     */
    private fun fmt(v: Double): String = "%.6f".format(Locale.US, v)

    val advice: String
        get() = T(
            "Google Maps'in telefon sürümünde tır rotası yok: köprü yüksekliği, aks yükü, tonaj, tehlikeli madde ve kamyon yasağı hesaplanmaz. " +
            "Bu yüzden sürüş CoPilot Truck'a (Trimble · PC*MILER verisi, çevrimdışı, filo standardı) aktarılır; Sygic Truck ikinci seçenektir. " +
            "Telefon haritaları yalnız yedek."
        )
}
