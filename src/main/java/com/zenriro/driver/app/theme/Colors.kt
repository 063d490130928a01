/*
 * Defines a dark and a light colour palette, a composition local that supplies one of them, and
 * alpha helpers that keep the RGB and replace only the opacity. Palette arguments are positional,
 * so both lists must keep the same slot order and count for each slot to mean the same role. For
 * example, chipBg turns an opaque colour into one at 15% opacity.
 */
package com.zenriro.driver.app.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Holds 46 colours followed by false. Inserting or removing an entry shifts every later slot.
 */
val DarkPalette = Palette(
    Color(0xFF08090B), Color(0xFF0B0B0D), Color(0xFF0E0E11), Color(0xFF121215),
    Color(0xFF131316), Color(0xFF16161A), Color(0xFF131316), Color(0xFF1A1A1D),
    Color(0xFF1D1D21), Color(0xFF202024), Color(0xFF232327), Color(0xFF26262B),
    Color(0xFF2A2A30), Color(0xFF2C2C31), Color(0xFF101013), Color(0xFF1E1E22),
    Color(0xFF15151A), Color(0xFF2E2E34), Color(0xFF34343B), Color(0xFF3E3E46),
    Color(0xFF4C4C55), Color(0xFF4A4A53), Color(0xFF4E4E57), Color(0xFFF5F5F7),
    Color(0xFFC9C9CF), Color(0xFF9A9AA2), Color(0xFF8E8E96), Color(0xFF7C7C85),
    Color(0xFF6E6E77), Color(0xFF63636B), Color(0xFF93939B), Color(0xFF0A84FF),
    Color(0xFF66B3FF), Color(0xFF4DA3FF), Color(0xFFFF9F0A), Color(0xFFFFC470),
    Color(0xFFC9A26A), Color(0xFFFF453A), Color(0xFFFF8A7E), Color(0xFF7A1B12),
    Color(0xFF64D2FF), Color(0xFFBF5AF2), Color(0xFFF8F7F1), Color(0xFFEAE9E1),
    Color.White, Color(0xFF0B0B0D), false,
)

/**
 * Mirrors the dark set slot for slot and ends in true instead of false. An index must mean the
 * same role in both lists.
 */
val LightPalette = Palette(
    Color(0xFFE4E4EA), Color(0xFFF2F2F7), Color(0xFFE8E8EE), Color(0xFFFFFFFF),
    Color(0xFFF7F7FA), Color(0xFFEFEFF4), Color(0xFFF7F7FA), Color(0xFFFFFFFF),
    Color(0xFFEDEDF2), Color(0xFFF4F4F8), Color(0xFFEAEAF0), Color(0xFFE1E9F7),
    Color(0xFFDCE5F5), Color(0xFFC9C9D0), Color(0xFFB4B4BC), Color(0xFFE4E4EA),
    Color(0xFFD8D8E0), Color(0xFFC7C7CE), Color(0xFFBDBDC6), Color(0xFFA8A8B0),
    Color(0xFF94949C), Color(0xFF9A9AA2), Color(0xFF96969E), Color(0xFF0B0B0D),
    Color(0xFF33333A), Color(0xFF4A4A52), Color(0xFF5A5A63), Color(0xFF6B6B74),
    Color(0xFF86868C), Color(0xFF8E8E96), Color(0xFF5A5A63), Color(0xFF0B5FD0),
    Color(0xFF2A7BE0), Color(0xFF1F6FD6), Color(0xFF8A5200), Color(0xFF6B4410),
    Color(0xFF5E5230), Color(0xFFC1000F), Color(0xFF96271A), Color(0xFF7A1B12),
    Color(0xFF0C6B85), Color(0xFF6E4FA0), Color(0xFFFFFFFF), Color(0xFFEFEFF4),
    Color.Black, Color(0xFFFFFFFF), true,
)

/**
 * As a staticCompositionLocalOf, a changed provided value recomposes the whole provided subtree
 * instead of only its readers. Reads with no provider above them get DarkPalette.
 */
val LocalPalette = staticCompositionLocalOf { DarkPalette }

/** Çip arka plan tonu (%15 opaklık). */
fun Color.chipBg(): Color = copy(alpha = 0.15f)

/** Hafif dolgu zemini (%16 opaklık). */
fun Color.fill16(): Color = copy(alpha = 0.16f)

/** Kontur rengi (%45 opaklık). */
fun Color.border45(): Color = copy(alpha = 0.45f)
