/*
 * Declares two font families from bundled resources and builds TextStyles from a numeric weight,
 * em-based tracking and an optional line height. weightOf maps the integer weight onto a
 * FontWeight. archivo and mono turn size × tracking into letter spacing in sp and default the line
 * height to a fixed multiple of the size. trUpper uppercases with Turkish casing rules.
 */
package com.zenriro.driver.app.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zenriro.driver.R

import java.util.Locale

/** Archivo gövde/başlık yazı ailesi. */
val Archivo = FontFamily(
    Font(R.font.archivo_400, FontWeight.Normal),
    Font(R.font.archivo_500, FontWeight.Medium),
    Font(R.font.archivo_600, FontWeight.SemiBold),
    Font(R.font.archivo_700, FontWeight.Bold),
    Font(R.font.archivo_800, FontWeight.ExtraBold),
)

/** IBM Plex Mono veri yüzü. */
val PlexMono = FontFamily(
    Font(R.font.ibmplexmono_400, FontWeight.Normal),
    Font(R.font.ibmplexmono_500, FontWeight.Medium),
    Font(R.font.ibmplexmono_600, FontWeight.SemiBold),
    Font(R.font.ibmplexmono_700, FontWeight.Bold),
)

/**
 * The thresholds sit halfway between steps, so 600 maps to SemiBold and 700 to Bold. Anything
 * under 450 becomes Normal and anything from 750 up becomes ExtraBold.
 */
private fun weightOf(w: Int): FontWeight = when {
    w >= 750 -> FontWeight.ExtraBold
    w >= 650 -> FontWeight.Bold
    w >= 550 -> FontWeight.SemiBold
    w >= 450 -> FontWeight.Medium
    else -> FontWeight.Normal
}

/**
 * Example: archivo(24.0, 700, -0.022, 28.0) gives Bold at 24 sp, letter spacing 24 × -0.022 =
 * -0.528 sp and a line height of 28 sp. Without the lineHeight argument it would be 24 × 1.25 = 30
 * sp.
 */
fun archivo(
    size: Double,
    weight: Int,
    tracking: Double = 0.0,
    lineHeight: Double? = null,
) = TextStyle(
    fontFamily = Archivo,
    fontWeight = weightOf(weight),
    fontSize = size.sp,
    letterSpacing = (size * tracking).sp, // tracking em cinsinden
    lineHeight = (lineHeight ?: (size * 1.25)).sp,
)

/**
 * Works like archivo but uses PlexMono with a 1.3 ratio. For example, mono(11.0, 600, 0.1) gives
 * SemiBold at 11 sp, 1.1 sp spacing and a 14.3 sp line height.
 */
fun mono(
    size: Double,
    weight: Int,
    tracking: Double = 0.0,
    lineHeight: Double? = null,
) = TextStyle(
    fontFamily = PlexMono,
    fontWeight = weightOf(weight),
    fontSize = size.sp,
    letterSpacing = (size * tracking).sp,
    lineHeight = (lineHeight ?: (size * 1.3)).sp,
)

/** Türkçe yerel ayarıyla büyük harfe çevirir (i → İ). */
fun String.trUpper(): String = this.uppercase(Locale("tr", "TR"))
