package com.zenriro.driver.app.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Uygulama genelinde gövde metni yazı ölçeği. */
object Typo {
    /** 1.0 = %100. */
    var bodyScale by mutableFloatStateOf(1.0f)
}
