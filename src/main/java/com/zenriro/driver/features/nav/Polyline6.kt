/*
 * Converts coordinate lists to and from encoded polyline text, scaling degrees by ten to the power
 * of precision. encode rounds each point and writes its latitude and longitude as differences from
 * the previous point using chunk. decode reads those differences back and adds them up to recover
 * absolute values.
 */
package com.zenriro.driver.features.nav

import kotlin.math.pow

/**
 * Encoded polyline codec (precision 6 by default).
 */
object Polyline6 {
    const val PRECISION = 6

    fun decode(encoded: String, precision: Int = PRECISION): List<GeoPoint> {
        val factor = 10.0.pow(precision)
        val out = ArrayList<GeoPoint>(encoded.length / 4 + 1)
        var index = 0
        var lat = 0L
        var lon = 0L
        while (index < encoded.length) {
            // latitude delta
            var shift = 0; var result = 0L; var b: Int
            do {
                // A truncated string stops decoding early and returns only the points completed so
                // far.
                if (index >= encoded.length) return out
                b = encoded[index++].code - 63
                result = result or ((b and 0x1F).toLong() shl shift); shift += 5
            } while (b >= 0x20)
            // A set low bit marks a negative value: a result of 3 gives (1).inv(), which is -2,
            // and a result of 4 gives 2.
            lat += if (result and 1L != 0L) (result shr 1).inv() else (result shr 1)
            // longitude delta
            shift = 0; result = 0L
            do {
                if (index >= encoded.length) return out
                b = encoded[index++].code - 63
                result = result or ((b and 0x1F).toLong() shl shift); shift += 5
            } while (b >= 0x20)
            lon += if (result and 1L != 0L) (result shr 1).inv() else (result shr 1)
            out.add(GeoPoint(lat / factor, lon / factor))
        }
        return out
    }

    fun encode(points: List<GeoPoint>, precision: Int = PRECISION): String {
        val factor = 10.0.pow(precision)
        val sb = StringBuilder()
        var pLat = 0L; var pLon = 0L
        for (p in points) {
            val lat = Math.round(p.lat * factor)
            val lon = Math.round(p.lon * factor)
            chunk(lat - pLat, sb); chunk(lon - pLon, sb)
            pLat = lat; pLon = lon
        }
        return sb.toString()
    }

    private fun chunk(value: Long, sb: StringBuilder) {
        var v = if (value < 0) (value shl 1).inv() else (value shl 1)
        // Groups of five bits are written low first, 0x20 marks that another group follows, and
        // adding 63 makes each character printable.
        while (v >= 0x20) { sb.append(((0x20 or (v and 0x1F).toInt()) + 63).toChar()); v = v shr 5 }
        sb.append((v + 63).toInt().toChar())
    }
}
