package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.NavSettingsStore
import com.zenriro.driver.domain.NavUnits
import com.zenriro.driver.domain.Notif
import com.zenriro.driver.domain.TruckNav

// Lays out the external navigation screen: a scrollable header with the app name and the
// delivery details, then the navigation actions and a hint.
@Composable
private fun ExternalNavScreen(state: DriverState, delivery: Delivery) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val nav = NavSettingsStore.state.value
    val app = truckApp(state)

    val trip = state.trip(delivery.id)

    // Background comes before statusBarsPadding so the colour also fills behind the status bar,
    // and the horizontal padding follows verticalScroll so it stays inside the scrolling content.
    Column(
        Modifier.fillMaxSize().background(p.bg).statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(8.dp))
        // Back always returns to HOME rather than to the previous screen.
        BackRow(T("Şimdi"), back = { state.screen = DriverScreen.HOME })
        Spacer(Modifier.height(14.dp))
        Text(T("Navigasyon"), color = p.tx, style = archivo(28.0, 800, -0.02))
        Text("${app.appName} · ${app.note}", color = p.tx5, style = mono(11.5, 500))
        Spacer(Modifier.height(18.dp))

        // Clipping before the background gives the card its rounded corners, and the padding after
        // it insets the content.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCardBig))
                .background(p.surf).padding(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(delivery.id, color = p.tx4, style = mono(12.5, 600))
            Spacer(Modifier.height(8.dp))
            Text(delivery.custShort, color = p.tx, style = archivo(22.0, 800, -0.01))
            Text(delivery.addrNoCountry, color = p.tx4, style = archivo(13.0, 500))
            Spacer(Modifier.height(14.dp))
            // A Row does not wrap, so the horizontal scroll keeps every chip reachable on narrow
            // screens.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
            ) {
                // Height and length follow the navigation setting's imperialDistance flag, while
                // weight follows state.cfg.unit, so the chips can mix unit systems.
                InfoChip(NavUnits.heightText(nav.heightM, nav.imperialDistance))
                InfoChip(
                    NavUnits.weightText(nav.weightT, state.cfg.unit) +
                        " · ${nav.axleCount} " + T("aks")
                )
                InfoChip(NavUnits.lengthText(nav.lengthM, nav.imperialDistance))
            }
            Spacer(Modifier.height(16.dp))
            PrimaryPill(T("%s ile sür", app.appName), onClick = {
                externalNavScreenAction(trip, state, delivery, context, app)
            })
            Spacer(Modifier.height(10.dp))
            // The Google Maps backup is offered whichever truck app is configured.
            SecondaryPill(T("%s ile aç", "Google Maps"), onClick = {
                openBackupMap(context, state, delivery)
            })
            Spacer(Modifier.height(10.dp))
            // This does not switch engines; it only posts a system notice pointing to the advanced
            // settings.
            SecondaryPill(T("Uygulama içi haritayı kullan"), onClick = {
                state.push(Notif.Kind.SYS, T("Navigasyon"),
                    T("Uygulama içi rota için Gelişmiş ayarlardan navigasyon motorunu değiştirin."))
            })
        }
        Spacer(Modifier.height(14.dp))
        Text(TruckNav.advice, color = p.tx5, style = archivo(11.5, 400))
        Spacer(Modifier.height(24.dp))
    }
}
