package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.data.RegisterTokenStore
import com.zenriro.driver.features.register.RegisterFlow
import com.zenriro.driver.features.register.RegisterModel
import com.zenriro.driver.features.register.RegisterStatusScreen
import com.zenriro.driver.features.register.LocalRegHit

/**
 * The register/onboarding takeover. If a registration token is saved → the STATUS screen;
 * otherwise the registration FLOW. Dismissing the status view resets the onboarding model and
 * switches back to the flow; `onClose` returns to the main app.
 */
@Composable
fun RegisterEntry(app: DriverState, onClose: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Initial view = status iff a token exists (a fresh install has none → flow).
    var status by remember { mutableStateOf(!RegisterTokenStore.token().isNullOrBlank()) }
    // Bumping this remounts RegisterFlow with a brand-new RegisterModel.
    var epoch by remember { mutableStateOf(0) }
    // Keyed on epoch only, so the model survives switches to the status view and back; it is
    // rebuilt only after a dismiss bumps epoch.
    val model = remember(epoch) { RegisterModel(ctx) }

    // The registration (and its status view) uses a touch target of at least 52dp.
    CompositionLocalProvider(
        LocalRegHit provides maxOf(52.dp, app.hit.touchTarget),
    ) {
        Box(Modifier.fillMaxSize().background(p.bg)) {
            // The token store is read once, on first composition; later the view changes only
            // through onSubmitted or onDismiss.
            if (status) {
                // A submit leaves the takeover; a dismiss shows a fresh flow.
                RegisterStatusScreen(
                    app = app,
                    onSubmit = { vehicleNo -> app.submitAccessCode(vehicleNo); onClose() },
                    onDismiss = { epoch++; status = false },   // reset the model, show the flow again
                    onClose = onClose,
                )
            } else {
                // A finished submission switches to the status view but keeps the same model.
                RegisterFlow(
                    app = app,
                    model = model,
                    onSubmitted = { status = true },
                    onClose = onClose,
                )
            }
        }
    }
}
