package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.localPalette
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.app.theme.trUpper
import com.zenriro.driver.designsystem.Divider
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.NavSettings
import com.zenriro.driver.domain.NavSettingsStore
import com.zenriro.driver.domain.NavUnits
import com.zenriro.driver.features.nav.NavSession

@Composable
private fun ManeuverCard(session: NavSession, settings: NavSettings) {
    val p = localPalette.current
    // With no current maneuver the card draws nothing at all, not an empty frame.
    val m = session.currentManeuver ?: return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(M.RCard)).background(p.surf)
            .border(1.dp, p.w12, RoundedCornerShape(M.RCard))
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(NavUnits.distanceText(session.distanceToManeuverM, settings.units),
            color = p.tx, style = mono(30.0, 700, -0.02))
        Spacer(Modifier.height(4.dp))
        Text(m.instruction, color = p.tx2, style = archivo(17.0, 600), maxLines = 3, overflow = TextOverflow.Ellipsis)
        val next = session.nextManeuver
        // The spacers and divider belong to the next-maneuver row, so the card has no trailing gap
        // when there is none.
        if (next != null) {
            Spacer(Modifier.height(8.dp))
            Divider()
            Spacer(Modifier.height(8.dp))
            Text(T("sonra") + " \u00B7 " + next.instruction, color = p.tx5, style = archivo(12.5, 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun StatusChipFor(session: NavSession, state: DriverState, d: Delivery) {
    val p = localPalette.current
    // Reads the store's current value here instead of taking settings as a parameter like
    // ManeuverCard does.
    val settings = NavSettingsStore.state.value
    // The first matching branch wins, so phase states outrank failure, failure outranks
    // recalculating, and the stage, simulation and live labels show only when no earlier condition
    // holds. A session in the Arrived phase shows VARDI even if it is also marked failed.
    val (text, tone) = when {
        session.phase == NavSession.Phase.Locating -> T("KONUM ALINIYOR…") to p.wn
        session.phase == NavSession.Phase.Geocoding -> T("ADRES ÇÖZÜLÜYOR…") to p.wn
        session.phase == NavSession.Phase.Routing -> T("TIR ROTASI HESAPLANIYOR…") to p.wn
        session.phase == NavSession.Phase.Choosing -> T("GÜZERGÂH SEÇİMİ") to p.wn
        session.phase == NavSession.Phase.AtDepot -> T("DEPODA · YÜKLEME") to p.wn
        session.phase == NavSession.Phase.Arrived -> T("VARDI") to p.ac
        session.isFailed -> T("ROTA YOK") to p.dg
        session.recalculating -> T("ROTA YENİDEN HESAPLANIYOR…") to p.wn
        session.stage == NavSession.Stage.TO_DEPOT -> T("1/2 · DEPOYA") to p.wn
        session.stage == NavSession.Stage.TO_DELIVERY -> T("2/2 · TESLİME") to p.ac
        settings.simulate -> T("SİMÜLASYON") to p.tp
        else -> "${d.id} · " + T("CANLI") to p.ac
    }
    // trUpper runs over the whole label, so the delivery id in the live label is upper-cased too.
    Text(trUpper(text), color = tone, style = mono(11.0, 600, 0.1), maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(M.RChip)).background(p.surf)
            .padding(horizontal = 10.dp, vertical = 6.dp))
}
