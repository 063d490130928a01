package com.zenriro.driver.features

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Spacer list item of the Notifs screen, held once so recompositions reuse one instance. */
object NotifsScreenSingletons {
    /**
     * Separate from the Board screen's spacer, though identical: a 16 dp gap, shared as one lambda
     * by every caller.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}
