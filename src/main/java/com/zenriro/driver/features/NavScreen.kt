package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.designsystem.EmptyState
import com.zenriro.driver.domain.NavSettingsStore

// Shows in-app or external navigation for the current (or selected) job,
// or an empty state when there is none.
@Composable
fun NavScreen(app: DriverState) {
    val context = LocalContext.current
    // This runs on every recomposition, before either navigation screen below is composed.
    NavSettingsStore.init(context)
    val p = LocalPalette.current
    // An active job takes precedence over a merely selected one; the empty state appears only when
    // both are null.
    val job = app.curJob ?: app.selected

    if (job == null) {
        Column(modifier = Modifier.fillMaxSize().background(p.bg).statusBarsPadding().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BackRow(T("Şimdi")) { app.screen = DriverScreen.HOME }
            Spacer(Modifier.height(16.dp))
            EmptyState(title = T("Navigasyon"), body = T("Açık iş yok · panodan bir ilan kabul edin."))
        }
        // Returning here means the navigation branch never receives a null job.
        return
    }
    // The config flag alone picks the screen, and both get the same non-null job.
    if (app.cfg.inAppNav) InAppNavigation(app, job) else ExternalNavScreen(app, job)
}
