/*
 * Sealed set of settings-row controls: each holds its display data, and all but Value also carry a
 * callback for user input.
 */
package com.zenriro.driver.designsystem

import androidx.compose.ui.graphics.Color

/** Bir ayar satırının kontrolü — toggle, değer, seçici veya işlem. */
sealed interface SettingsControl {
    data class Toggle(val value: Boolean, val onChange: (Boolean) -> Unit) : SettingsControl

    data class Value(val text: String, val color: Color? = null) : SettingsControl

    /**
     * selected and the onSelect argument are plain Int positions, and nothing here ties them to
     * the size of options.
     */
    data class Segment(
        val options: List<String>,
        val selected: Int,
        val onSelect: (Int) -> Unit,
    ) : SettingsControl

    data class Action(val label: String, val onTap: () -> Unit) : SettingsControl
}
