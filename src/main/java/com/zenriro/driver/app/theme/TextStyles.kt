package com.zenriro.driver.app.theme

import androidx.compose.ui.text.TextStyle

/** Ekran tipografi stilleri. */
object Ty {
    /** 24/700, tracking -0.022em, satır 28 — ekran başlığı. */
    val screenTitle = archivo(24.0, 700, -0.022, 28.0)

    /** 15/600, tracking -0.01em — kart başlığı. */
    val cardTitle = archivo(15.0, 600, -0.01)

    fun cardTitleBig(size: Double = 20.0) = archivo(size, 700, -0.018)

    /** 11px / kerning 0.1em / Mono — çip. */
    val chip = mono(11.0, 600, 0.1)

    /**
     * A getter, so it reads bodyScale on every access: at 1.12 this gives 15.12 sp.
     */
    val rowTitle: TextStyle get() = archivo(13.5 * Typo.bodyScale, 600)

    fun body(size: Double = 13.0): TextStyle {
        // Line height follows the scaled size: 13 at scale 1.0 gives 20.15 sp.
        val s = size * Typo.bodyScale
        return archivo(s, 400, lineHeight = 1.55 * s)
    }

    fun crumb(size: Double = 11.5) = mono(size, 600, 0.1)

    /**
     * Line height equals size, so large numerals get no extra leading.
     */
    fun bigNumber(size: Double) = mono(size, 700, -0.03, lineHeight = size)

    /** Mono yazı ile kod stili. */
    fun code(size: Double, weight: Int = 500) = mono(size, weight, -0.015)
}
