package com.zenriro.driver.features

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.features.nav.NavSession

// Undoes the in-app navigation side effects when the screen leaves composition.
internal class NavScreenDisposable(
    private val view: View,
    private val app: DriverState,
    private val session: NavSession,
) : DisposableEffectResult {
    /**
     * Each step reverses one effect of the navigation screen. All three run when the screen leaves
     * composition.
     */
    override fun dispose() {
        view.keepScreenOn = false
        // Clears the navigation override so it does not outlive this screen.
        app.navFixOverride = null
        session.stop()
    }
}
