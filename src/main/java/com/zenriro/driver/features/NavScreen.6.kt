package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.NavSettingsStore
import com.zenriro.driver.domain.NavUnits
import com.zenriro.driver.domain.TripRules
import com.zenriro.driver.features.nav.NavSession

/**
 * Shown when the driver has reached the delivery point: go on to the report or close.
 */
@Composable
private fun ArrivedPanel(
    state: DriverState,
    delivery: Delivery,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = T("TESLİM NOKTASINDASINIZ"),
            color = LocalPalette.current.ac,
            style = mono(10.5, 600, letterSpacingSp = 0.10),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = delivery.custShort,
            color = LocalPalette.current.tx,
            style = archivo(22.0, 700, letterSpacingSp = -0.02),
        )
        Spacer(Modifier.height(14.dp))
        // The report opens at the step TripRules.firstOpenStep picks from this delivery's step
        // flags, worked out again on each tap.
        PrimaryPill(
            text = T("Tutanağa geç"),
            onClick = {
                state.openPOD(TripRules.firstOpenStep(state.stepFlags(delivery)))
            },
        )
        Spacer(Modifier.height(10.dp))
        SecondaryPill(
            text = T("Kapat"),
            onClick = { state.setScreen(DriverScreen.HOME) },
        )
    }
}

/**
 * Lets the driver choose between going to the depot first or straight to the delivery point.
 */
@Composable
private fun ChooserCard(state: DriverState, delivery: Delivery, session: NavSession) {
    // Units are read once here and used for both distance labels, so the two pills always show the
    // same unit.
    val units = NavSettingsStore.state.value.units
    // Modifier order matters: the outer 10dp is a margin outside the card, clip comes before
    // background so the fill gets the rounded corners, and the border reuses the same shape.
    // navigationBarsPadding comes before the inner 20dp, so the content clears the system bar and
    // then gets its own inset.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(10.dp)
                .clip(RoundedCornerShape(M.RCard))
                .background(LocalPalette.current.bg)
                .border(
                    1.dp,
                    LocalPalette.current.wn.copy(alpha = 0.35f),
                    RoundedCornerShape(M.RCard),
                )
                .navigationBarsPadding()
                .padding(20.dp),
    ) {
        Text(
            text = T("GÜZERGÂH SEÇİMİ"),
            color = LocalPalette.current.wn,
            style = mono(10.5, 600, letterSpacingSp = 0.10),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = T("Nereye gidiyorsunuz?"),
            color = LocalPalette.current.tx,
            style = archivo(17.0, 700),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text =
                T(
                    "Yükünüz depodaysa önce depoya gidin; rota iki bacak olarak kurulur " +
                        "ve depoda yükleme bitince ikinci bacak başlar.",
                ),
            color = LocalPalette.current.tx5,
            style = archivo(12.5, 500),
        )
        Spacer(Modifier.height(18.dp))
        // Only this pill shows the depot distance; the direct pill below shows the customer name
        // and the direct distance.
        PrimaryPill(
            text =
                T("Önce depoya · yükleme") + " · " +
                    NavUnits.distanceText(session.depotDistanceM, units),
            onClick = { session.choose(viaDepot = true) },
        )
        Spacer(Modifier.height(10.dp))
        SecondaryPill(
            text =
                T("Doğrudan teslim noktasına") + " · " + delivery.custShort + " · " +
                    NavUnits.distanceText(session.directDistanceM, units),
            onClick = { session.choose(viaDepot = false) },
        )
        Spacer(Modifier.height(10.dp))
        // Unlike Kapat in ArrivedPanel, this stops the nav session first and only then switches to
        // HOME.
        SecondaryPill(
            text = T("Kapat"),
            onClick = {
                session.stop()
                state.setScreen(DriverScreen.HOME)
            },
        )
    }
}
