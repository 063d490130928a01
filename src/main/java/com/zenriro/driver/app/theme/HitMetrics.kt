/*
 * Returns touch sizes that grow when glove is true. Each size is a computed getter, so copying
 * with another glove value switches every size.
 */
package com.zenriro.driver.app.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Glove moduna duyarlı dokunma hedefi boyutları. */
data class HitMetrics(val glove: Boolean) {
    val touchTarget: Dp get() = if (glove) 56.dp else 44.dp
    val listRow: Dp get() = if (glove) 68.dp else 60.dp
    val railRow: Dp get() = if (glove) 52.dp else 44.dp
    val button: Dp get() = if (glove) 56.dp else 44.dp
    val primaryButton: Dp get() = if (glove) 56.dp else 52.dp
    /**
     * The only size that ignores glove.
     */
    val settingsRow: Dp get() = 56.dp
}
