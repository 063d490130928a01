package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.Permissions
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.NavErrorText
import com.zenriro.driver.domain.NavSettingsStore
import com.zenriro.driver.features.nav.NavSession

// Card shown when navigation fails to start, with retry and fallback actions.
@Composable
private fun ErrorCard(state: DriverState, job: Delivery, session: NavSession) {
    val palette = LocalPalette.current
    val ctx = LocalContext.current
    // Composable returns early and draws nothing while the session has no failure message.
    val error = session.failureMessage ?: return
    // Both checks read the raw message, not the display text derived from it.
    val coverage = NavErrorText.isCoverageMessage(error)
    val needsPermission = NavErrorText.isPermissionMessage(error)
    val errorText = NavErrorText.display(error)
    val nav = truckApp(state)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clip(RoundedCornerShape(M.RCard))
            .background(palette.bg)
            .border(1.dp, palette.dg.copy(alpha = 0.35f), RoundedCornerShape(M.RCard))
            .navigationBarsPadding()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(T("NAVİGASYON BAŞLATILAMADI"), color = palette.dg, style = mono(10.5, 600, 0.1))
        Spacer(Modifier.height(10.dp))
        Text(
            errorText,
            color = palette.tx,
            style = archivo(14.0, 600),
        )
        // The permission case wins over the coverage case when a message matches both.
        if (needsPermission) {
            Spacer(Modifier.height(10.dp))
            Text(
                T("Konum izni sistem ayarındadır. İzin verdikten sonra Tekrar dene'ye dokunun."),
                color = palette.tx5,
                style = archivo(12.5, 500),
            )
            Spacer(Modifier.height(16.dp))
            PrimaryPill(T("İzin ver")) {
                // Does nothing when no location requester is registered. The user must then tap
                // retry.
                Permissions.requestLocation?.invoke()
            }
            Spacer(Modifier.height(10.dp))
            SecondaryPill(T("Tekrar dene")) { session.retry() }
        } else if (coverage && !NavSettingsStore.state.value.simulate) {
            Spacer(Modifier.height(10.dp))
            Text(
                T("Bulunduğunuz konum sunucu haritasının dışında; uygulama yalnız ABD içinde gerçek rota hesaplar. Test için sürüşü Merkay deposundan simüle edebilirsiniz."),
                color = palette.tx5,
                style = archivo(12.5, 500),
            )
            Spacer(Modifier.height(16.dp))
            PrimaryPill(T("Depodan simüle et")) {
                // Enable simulation first, then read the settings, so the retry receives settings
                // with simulate set.
                NavSettingsStore.update { it.copy(simulate = true) }
                session.retrySimulated(NavSettingsStore.current)
            }
            Spacer(Modifier.height(10.dp))
            SecondaryPill(T("Tekrar dene")) { session.retry() }
        } else {
            Spacer(Modifier.height(16.dp))
            PrimaryPill(T("Tekrar dene")) { session.retry() }
        }
        // The external app fallbacks appear under every branch, so the driver can always leave the
        // in-app navigator.
        Spacer(Modifier.height(10.dp))
        SecondaryPill(T("%s ile aç", nav.appName)) { openTruckApp(ctx, nav, job) }
        Spacer(Modifier.height(10.dp))
        SecondaryPill(T("%s ile aç", "Google Maps")) { openBackupMap(ctx, state, job) }
        Spacer(Modifier.height(10.dp))
        SecondaryPill(T("Kapat")) {
            // Stop the session before switching screens so navigation does not keep running behind
            // the home screen.
            session.stop()
            state.setScreen(DriverScreen.HOME)
        }
    }
}
