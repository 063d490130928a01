package com.zenriro.driver.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.Demo
import com.zenriro.driver.domain.NavSettings
import com.zenriro.driver.domain.NavUnits
import com.zenriro.driver.domain.haversineM
import com.zenriro.driver.features.nav.NavSession

/**
 * This `when` is used as an expression, so it must cover every Stage. A new stage will not compile
 * until it has a label here.
 */
private fun legKicker(session: NavSession): String = when (session.stage) {
    NavSession.Stage.TO_DEPOT -> T("1. DURAK · DEPOYA VARIŞ")
    NavSession.Stage.TO_DELIVERY -> T("2. DURAK · TESLİME VARIŞ")
    NavSession.Stage.SINGLE -> T("TAHMİNİ VARIŞ")
}

/**
 * Depoda yükleme paneli: tutanak doldurulmadıysa tutanağa, doldurulduysa
 * teslim noktasına devam ettirir.
 */
@Composable
private fun DepotPanel(state: DriverState, delivery: Delivery,
                       session: NavSession, settings: NavSettings) {
    val pal = LocalPalette.current
    // Haversine gives the straight-line distance from Demo.origin to the delivery point, not the
    // road distance, which is why the text below prefixes it with "~".
    val legM = haversineM(Demo.origin.lat, Demo.origin.lon,
        delivery.lat, delivery.lon)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
       horizontalAlignment = Alignment.Start) {
            Text(T("DEPODASINIZ · YÜKLEME"), color = pal.wn,
                style = mono(10.5, 600, 0.10))
            Spacer(Modifier.height(8.dp))
            Text(T("Kuzey deposu · palet yüklemesi bitince teslim noktasına yeni rota kurulur."),
                color = pal.tx, style = archivo(14.0, 600))
            Spacer(Modifier.height(6.dp))
            Text(T("2. bacak") + " · ${delivery.custShort} · ~${NavUnits.distanceText(legM, settings.units)}",
                color = pal.tx4, style = mono(12.0, 500), maxLines = 1)
            Spacer(Modifier.height(16.dp))
            // The button depends on whether this delivery's loading report has been sent. Until
            // then it opens the report form, and only afterwards does it let the driver continue
            // to the delivery leg.
            if (!state.loading(delivery.id).sent) {
                PrimaryPill(T("Yükleme tutanağını doldurun"),
                    onClick = { state.openLoading() })
                Spacer(Modifier.height(6.dp))
                Text(T("Yükleme tutanağı · zemin, yükleme, mühür"),
                    color = pal.tx5, style = mono(11.0, 500), maxLines = 1)
            } else {
                PrimaryPill(T("Yükleme tamamlandı · teslime devam"),
                    onClick = { session.continueToDelivery() })
            }
            Spacer(Modifier.height(10.dp))
            // Stops the navigation session as well as going to HOME, so closing does not leave the
            // session running.
            SecondaryPill(T("Kapat"), onClick = {
                session.stop(); state.screen = DriverScreen.HOME
            })
    }
}
