/*
 * Builds Valhalla routing request bodies and a short text summary of the vehicle profile from
 * NavSettings. valhallaBody always sends two break locations and sets units and language both at
 * the top level and inside directions_options. It then adds either auto costing, for Relax.AUTO,
 * or truck costing carrying the vehicle dimensions. Relax levels are ordered by raw, and next()
 * steps to the following looser one.
 */
package com.zenriro.driver.domain

import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Valhalla `truck` request body built from [NavSettings]. Units are set via the top level
 * `units` parameter. `auto` has no truck dimensions/weights, so it is used only when
 * [Relax.AUTO] is requested.
 */
object NavigationCosting {
    const val PROFILE = "truck"

    enum class Relax(val raw: Int) {
        STRICT(0), IGNORE_RESTRICTIONS(1), AUTO(2);
        /**
         * STRICT has no note, and the other two levels pass a Turkish warning text through T.
         */
        val note: String get() = when (this) {
            STRICT -> ""
            IGNORE_RESTRICTIONS -> T("Teslim noktası çevresinde tır kısıtı var · rota kısıtlar yoksayılarak hesaplandı, son kilometrede yerel işaretlere uyun.")
            AUTO -> T("Tır rotası bulunamadı · otomobil rotası kullanılıyor; köprü yüksekliği ve tonaj kısıtları hesaplanmadı.")
        }
        /**
         * Finds the entry whose raw is one higher, so STRICT gives IGNORE_RESTRICTIONS, that gives
         * AUTO, and AUTO gives null.
         */
        fun next() = entries.firstOrNull { it.raw == raw + 1 }
    }

    fun valhallaBody(
        fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
        s: NavSettings, lang: Lang, relax: Relax = Relax.STRICT
    ): JSONObject {
        // Any unit other than MILES maps to kilometers, and any Lang other than EN maps to
        // Turkish.
        val units = if (s.units == NavDistanceUnit.MILES) "miles" else "kilometers"
        val valhallaLang = if (lang == Lang.EN) "en-US" else "tr-TR"
        val loc = JSONArray()
            .put(JSONObject().put("lat", fromLat).put("lon", fromLon).put("type", "break"))
            .put(JSONObject().put("lat", toLat).put("lon", toLon).put("type", "break"))
        val body = JSONObject().put("locations", loc).put("units", units).put("language", valhallaLang)
            .put("directions_options", JSONObject().put("units", units).put("language", valhallaLang))

        // Only the toll, highway and ferry preferences carry over to auto, with 0.0 meaning avoid.
        if (relax == Relax.AUTO) {
            val auto = JSONObject()
                .put("use_tolls", if (s.avoidTolls) 0.0 else 0.5)
                .put("use_highways", if (s.avoidHighways) 0.0 else 1.0)
                .put("use_ferry", if (s.avoidFerries) 0.0 else 0.5)
            return body.put("costing", "auto").put("costing_options", JSONObject().put("auto", auto))
        }

        // Dimensions and weights are sent in metric and rounded to two decimals, for example
        // 13.6149 m gives 1361.49, rounded to 1361, so 13.61.
        val truck = JSONObject()
            .put("height", roundTwoDecimals(s.heightM))
            .put("width", roundTwoDecimals(s.widthM))
            .put("length", roundTwoDecimals(s.lengthM))
            .put("weight", roundTwoDecimals(s.weightT))
            .put("axle_load", roundTwoDecimals(s.axleLoadT))
            .put("axle_count", s.axleCount)
            .put("hazmat", s.hazmat)
            .put("use_tolls", if (s.avoidTolls) 0.0 else 0.5)
            .put("use_highways", if (s.avoidHighways) 0.0 else 1.0)
            .put("use_ferry", if (s.avoidFerries) 0.0 else 0.5)
            .put("exclude_unpaved", s.avoidUnpaved)
            .put("top_speed", s.topSpeedKmh.roundToInt())
        // Only this level lets Valhalla route through truck restrictions, while the rest of the
        // truck profile still applies.
        if (relax == Relax.IGNORE_RESTRICTIONS) truck.put("ignore_restrictions", true)
        return body.put("costing", PROFILE).put("costing_options", JSONObject().put("truck", truck))
    }

    /** Short human summary of the truck profile, parts joined with " · ". */
    fun summary(s: NavSettings, weightUnit: Int): String {
        // imperialDistance picks the units for heights and lengths, while a weightUnit of 1 alone
        // selects pounds.
        val imperial = s.imperialDistance
        val parts = mutableListOf(
            NavUnits.heightText(s.heightM, imperial),
            NavUnits.heightText(s.widthM, imperial),
            NavUnits.lengthText(s.lengthM, imperial),
            NavUnits.weightText(s.weightT, weightUnit),
            "${s.axleCount} ${T("aks")}"
        )
        if (s.hazmat) parts.add(T("tehlikeli madde"))
        return parts.joinToString(" \u00b7 ")
    }

    private fun roundTwoDecimals(value: Double): Double = (value * 100.0).roundToInt() / 100.0
}
