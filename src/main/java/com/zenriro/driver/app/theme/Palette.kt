package com.zenriro.driver.app.theme

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, equality and copy() cover every constructor field, including isLight, but
 * not the w* getters below, which are derived from w. Positional construction breaks or silently
 * shifts colors if fields are reordered, so callers should pass them by name.
 */
data class Palette(
    // ── backgrounds ──
    val pg: Color,       // page bg / camera shell
    val bg: Color,       // map container surface
    val inset: Color,    // inset panels (listings, etc.)
    val nav: Color,      // bottom tab bar
    val s1: Color,       // app background
    val s2: Color,       // sheet / raised surface
    val s3: Color,       // surface layer 3
    // ── surfaces ──
    val surf: Color,     // standard bg layer 2
    val surf2: Color,
    val surf3: Color,
    val surf4: Color,
    // ── active / warm / shell ──
    val act: Color,      // active pill / switch
    val act2: Color,     // hover active
    val shell: Color,
    val shell2: Color,
    val warm: Color,
    val warm2: Color,
    // ── mut ──
    val mut: Color,      // strongest secondary text
    val mut2: Color,
    val mut3: Color,     // muted icon / subtle border
    val mut4: Color,     // card border
    val mut5: Color,     // divider
    val mut6: Color,     // grip bar / faintest border
    // ── tx ──
    val tx: Color,       // heading text
    val tx2: Color,      // body / paragraph
    val tx3: Color,      // secondary / icon
    val tx4: Color,      // muted / label
    val tx5: Color,      // faint / placeholder
    val tx6: Color,      // atmosphere layer
    val tx7: Color,      // ghost arc
    val tx8: Color,      // armature circle
    // ── accent / semantic ──
    val ac: Color,       // primary blue
    val ac2: Color,      // light blue / timer arc
    val ac3: Color,      // border blue
    val wn: Color,       // warning amber
    val wn2: Color,      // timer active arc / notice text
    val wn3: Color,      // notice border
    val dg: Color,       // danger red
    val dg2: Color,      // danger text
    val dg3: Color,      // danger border / status down
    val ifo: Color,      // info blue / hazmat
    val tp: Color,       // tap background overlay
    // ── page-level ──
    val paper: Color,    // camera / shell cream base
    val paper2: Color,   // deeper cream
    val w: Color,        // tint base for the w* alpha helpers below
    val bgc: Color,      // map background fill for gradient
    val isLight: Boolean,
) {
    // Convenience tint helpers — w at various opacities
    val w015: Color get() = w.copy(alpha = 0.015f)
    // Digits after "w" are the alpha in hundredths, so w015 is 0.015 and w24 is 0.24. copy()
    // replaces w's own alpha rather than scaling it, so a half-transparent w still yields exactly
    // 0.02 here. Each read builds a new Color.
    val w02:  Color get() = w.copy(alpha = 0.02f)
    val w03:  Color get() = w.copy(alpha = 0.03f)
    val w06:  Color get() = w.copy(alpha = 0.06f)
    val w12:  Color get() = w.copy(alpha = 0.12f)
    val w17:  Color get() = w.copy(alpha = 0.17f)
    val w24:  Color get() = w.copy(alpha = 0.24f)
}
