package com.zenriro.driver.features

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.app.theme.trUpper
import com.zenriro.driver.designsystem.Divider
import com.zenriro.driver.designsystem.SettingsControl
import com.zenriro.driver.designsystem.SettingsRow
import com.zenriro.driver.domain.NavDistanceUnit
import com.zenriro.driver.domain.NavField
import com.zenriro.driver.domain.NavMapStyle
import com.zenriro.driver.domain.NavSettingsStore
import com.zenriro.driver.domain.NavigationCosting

/**
 * Every control here writes through NavSettingsStore.update with a copy of the current settings.
 * The screen keeps no local copy beyond the editing field.
 */
@Composable
fun NavSettingsSection(app: DriverState) {
    val context = LocalContext.current
    // This runs on every recomposition of the section, not only once, because it sits directly in
    // the composable body.
    NavSettingsStore.init(context)
    val c = LocalPalette.current
    // Reading through the delegate makes the section recompose whenever the store's state changes.
    val s by NavSettingsStore.state
    // Holds at most one open field. Tapping the open field again sets it back to null, and tapping
    // another field switches to that one. The value is lost when the section leaves composition.
    var editing by remember { mutableStateOf<NavField?>(null) }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(
            trUpper(T("TIR PROFİLİ VE ROTA")),
            color = c.tx4,
            style = mono(11.0, 600, 0.10),
        )
        Spacer(Modifier.height(10.dp))
        // Özet — aktif kısıtlar tek satırda
        Text(
            NavigationCosting.summary(s, app.cfg.unit),
            color = c.ac,
            style = mono(12.0, 600),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(10.dp))
        Divider()

        // Üst sınır alanları — dokun, sayıyı gir
        listOf(NavField.HEIGHT, NavField.WIDTH, NavField.LENGTH, NavField.WEIGHT, NavField.AXLE_LOAD).forEach { f ->
            FieldRow(app, f, editing == f) { editing = if (editing == f) null else f }
        }

        // Aks sayısı — 2..7 adım
        SettingsRow(
            T("Aks sayısı"), T("çekici + dorse toplam aks"),
            control = SettingsControl.Segment(
                options = listOf("2", "3", "4", "5", "6", "7"),
                selected = (s.axleCount - 2).coerceIn(0, 5),
                onSelect = { i -> NavSettingsStore.update { it.copy(axleCount = i + 2) } },
            ),
        )
        SettingsRow(
            T("Tehlikeli madde"), T("hazmat · tünel ve köprü yasakları uygulanır"),
            control = SettingsControl.Toggle(s.hazmat) { v -> NavSettingsStore.update { it.copy(hazmat = v) } },
        )
        SettingsRow(
            T("Ücretli yoldan kaçın"), T("mümkünse ücretsiz güzergâh"),
            control = SettingsControl.Toggle(s.avoidTolls) { v -> NavSettingsStore.update { it.copy(avoidTolls = v) } },
        )
        SettingsRow(
            T("Otoyoldan kaçın"), T("kısıtlı otoyol kullanımı"),
            control = SettingsControl.Toggle(s.avoidHighways) { v -> NavSettingsStore.update { it.copy(avoidHighways = v) } },
        )
        SettingsRow(
            T("Feribottan kaçın"), T("karayolu güzergâhı tercih edilir"),
            control = SettingsControl.Toggle(s.avoidFerries) { v -> NavSettingsStore.update { it.copy(avoidFerries = v) } },
        )
        SettingsRow(
            T("Asfaltsız yoldan kaçın"), T("stabilize ve toprak yollar dışlanır"),
            control = SettingsControl.Toggle(s.avoidUnpaved) { v -> NavSettingsStore.update { it.copy(avoidUnpaved = v) } },
        )
        SettingsRow(
            T("Depo seçeneğini sor"), T("yola çıkarken: önce depoya (yükleme) mı, doğrudan teslime mi"),
            control = SettingsControl.Toggle(s.viaDepot) { v -> NavSettingsStore.update { it.copy(viaDepot = v) } },
        )
        SettingsRow(
            T("Rota yoksa kısıtları gevşet"), T("dönüş/zaman kısıtları, sonra otomobil rotası · uyarı verir"),
            control = SettingsControl.Toggle(s.relaxOnFail) { v -> NavSettingsStore.update { it.copy(relaxOnFail = v) } },
        )
        // Top speed shares the same editing slot as the limit fields, so opening it closes any
        // open limit field.
        FieldRow(app, NavField.TOP_SPEED, editing == NavField.TOP_SPEED) {
            editing = if (editing == NavField.TOP_SPEED) null else NavField.TOP_SPEED
        }

        // Sürüş ayarları
        SettingsRow(
            T("Mesafe birimi"), T("harita, kalan mesafe ve sesli yönlendirme"),
            control = SettingsControl.Segment(
                options = listOf("mi", "km"),
                selected = s.units.raw,
                onSelect = { i -> NavSettingsStore.update { it.copy(units = NavDistanceUnit.of(i)) } },
            ),
        )
        SettingsRow(
            T("Sesli yönlendirme"), T("manevra anonsları · uygulama dilinde"),
            control = SettingsControl.Toggle(s.voice) { v -> NavSettingsStore.update { it.copy(voice = v) } },
        )
        // The volume row is hidden while voice is off, but the stored volume is kept. Out-of-range
        // values are clamped to 0..2 for display only.
        if (s.voice) {
            SettingsRow(
                T("Ses düzeyi"), T("anons şiddeti"),
                control = SettingsControl.Segment(
                    options = listOf(T("Düşük"), T("Orta"), T("Yüksek")),
                    selected = s.volume.coerceIn(0, 2),
                    onSelect = { i -> NavSettingsStore.update { it.copy(volume = i) } },
                ),
            )
        }
        // The raw value is used as the segment index, so the option order must follow
        // NavMapStyle's raw numbering.
        SettingsRow(
            T("Harita görünümü"), T("otomatik uygulama temasını izler"),
            control = SettingsControl.Segment(
                options = listOf(T("Otomatik"), T("Gündüz"), T("Gece")),
                selected = s.mapStyle.raw,
                onSelect = { i -> NavSettingsStore.update { it.copy(mapStyle = NavMapStyle.of(i)) } },
            ),
        )
        // One list supplies both the labels and the value stored for a tapped index, so the two
        // cannot drift apart.
        val recOpts = listOf(5, 10, 20)
        // A stored value not in recOpts (for example 15) shows as the middle option, 10 sn, while
        // the store keeps 15 until the driver taps a segment.
        val recIdx = recOpts.indexOf(s.recenterSeconds).takeIf { it >= 0 } ?: 1
        SettingsRow(
            T("Kamerayı ortala"), T("harita kaydırılınca sürüş görünümüne dönüş süresi"),
            control = SettingsControl.Segment(
                options = recOpts.map { "$it sn" }, selected = recIdx,
                onSelect = { i -> NavSettingsStore.update { it.copy(recenterSeconds = recOpts[i]) } },
            ),
        )
        // Varış yarıçapı — bu mesafede varış kaydedilir, tutanak açılır.
        val rad = listOf(100.0, 150.0, 250.0)
        // indexOf compares Doubles exactly, so a stored radius such as 120.0 matches nothing and
        // shows as 150 m. The stored value changes only when a segment is tapped.
        val radIdx = rad.indexOf(s.arrivalRadiusM).takeIf { it >= 0 } ?: 1
        SettingsRow(
            T("Varış yarıçapı"), T("bu mesafede varış kaydedilir, tutanak açılır"),
            control = SettingsControl.Segment(
                options = rad.map { "${it.toInt()} m" }, selected = radIdx,
                onSelect = { i -> NavSettingsStore.update { it.copy(arrivalRadiusM = rad[i]) } },
            ),
        )
        // Simülasyon — test modu
        SettingsRow(
            T("Rota simülasyonu"), T("test · depodan başlar, konumu rota üzerinde oynatır"),
            control = SettingsControl.Toggle(s.simulate) { v -> NavSettingsStore.update { it.copy(simulate = v) } },
            divider = s.simulate,
        )
        // The toggle above draws its divider only while this row is shown, and this row draws
        // none. The two therefore read as one group.
        if (s.simulate) {
            SettingsRow(
                T("Simülasyon hızı"), T("60× ile varış ve tutanak birkaç dakikada gelir"),
                control = SettingsControl.Segment(
                    options = listOf("4×", "15×", "60×"),
                    selected = s.simSpeed.coerceIn(0, 2),
                    onSelect = { i -> NavSettingsStore.update { it.copy(simSpeed = i) } },
                ),
                divider = false,
            )
        }
        Spacer(Modifier.height(10.dp))

        val truckNote =
            "Rota kendi Valhalla sunucumuzda tır maliyetiyle hesaplanır: yükseklik, genişlik, uzunluk, tonaj, " +
            "aks yükü ve tehlikeli madde kısıtları uygulanır. Harita verisi ABD Doğu ve Orta eyaletleri; " +
            "kapsam dışında CoPilot / Sygic yedeği önerilir."
        Text(T(truckNote), color = c.tx5, style = archivo(11.5, 400))
        Spacer(Modifier.height(14.dp))
    }
}
