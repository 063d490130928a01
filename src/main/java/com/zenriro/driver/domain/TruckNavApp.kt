package com.zenriro.driver.domain

import com.zenriro.driver.app.T

/**
 * Filo standardı profesyonel TIR navigatörleri.
 *
 * Sebep: Google Maps telefon sürümünde tır rotası yok — köprü yüksekliği, aks yükü,
 * tonaj ve kamyon yasağı hesaplanmaz.
 *
 * Birincil CoPilot Truck, ikincil Sygic Truck.
 *
 * Deep-link şemaları:
 *  - CoPilot: "copilot://options?type=TASKS&JSON=<b64>" — JSON:
 *    { "ShowConfirmation": true,
 *      "Trip": { "ExternalTripId": id, "Stops": [ { "Location": { "Label": "…",
 *       "Address": { "StreetAddress","City","State","Zip","Country" },
 *       "StopType": "Waypoint",
 *       "Coords": { "Lat": lat, "Lon": lon } } } ] } }
 *    (Coords yalnız koordinat varsa eklenir.)
 *  - Sygic: "com.sygic.aura://coordinateaddr|<lon>|<lat>|<etiket> · <adres>|drive"
 *      koordinat yoksa "com.sygic.aura://search|<adres>|drive"
 */
enum class TruckNavApp(val pkg: String, val appName: String) {

    COPILOT("com.alk.copilot.mapviewer", "CoPilot Truck"),
    SYGIC("com.sygic.truck", "Sygic Truck");

    val note: String get() = when (this) {
        COPILOT -> T("Trimble · PC*MILER verisi · çevrimdışı rota · filo standardı")
        SYGIC -> T("çevrimdışı ABD haritası · sınır ötesi rota · tır profili")
    }

    val playStoreUrl: String get() = "https://play.google.com/store/apps/details?id=$pkg"

    /**
     * @param id durak kimliği (CoPilot'ta ExternalTripId olarak gider)
     * @param address tek satır ABD adresi; [USAddress.parse] ile parçalara bölünür
     * @param lat koordinatlar (0,0 değilse) hedefe eklenir; yoksa yalnız adres kullanılır
     */
    fun url(id: String, label: String, address: String, lat: Double, lon: Double): String {
        // Exactly (0,0) counts as no coordinates; a nonzero value in either field counts as having
        // them.
        val hasCoords = lat != 0.0 || lon != 0.0
        val us = USAddress.parse(address)
        return when (this) {
            COPILOT -> {
                val loc = org.json.JSONObject().apply {
                    put("Label", label)
                    put("Address", org.json.JSONObject().apply {
                        put("StreetAddress", us.street)
                        put("City", us.city); put("State", us.state); put("Zip", us.zip)
                        // Country is "US" for every stop.
                        put("Country", "US")
                    })
                    put("StopType", "Waypoint")
                    // Coords is left out entirely, not sent as zeros, when hasCoords is false.
                    if (hasCoords) put("Coords", org.json.JSONObject().apply { put("Lat", lat); put("Lon", lon) })
                }
                val trip = org.json.JSONObject().apply {
                    put("ShowConfirmation", true)
                    put("Trip", org.json.JSONObject().apply {
                        put("ExternalTripId", id)
                        // The trip always carries a single stop.
                        put("Stops", org.json.JSONArray().put(org.json.JSONObject().put("Location", loc)))
                    })
                }
                // Standard Base64 can contain "+", "/" and "=", so it is percent-encoded before
                // going into the query.
                val b64 = java.util.Base64.getEncoder()
                    .encodeToString(trip.toString().toByteArray(Charsets.UTF_8))
                "copilot://options?type=TASKS&JSON=${TruckNav.encode(b64)}"
            }
            SYGIC -> {
                val addressLine = us.line
                // Sygic takes longitude before latitude. The whole command, "|" separators
                // included, is percent-encoded by TruckNav.encode.
                val cmd = if (hasCoords)
                    "coordinateaddr|$lon|$lat|$label · $addressLine|drive"
                else
                    "search|$addressLine|drive"
                "com.sygic.aura://${TruckNav.encode(cmd)}"
            }
        }
    }
}
