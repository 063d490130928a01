/*
 * Lets the driver change navigation, reader, camera, connection, display and security settings and
 * manage account credentials. Most rows write through set, which swaps app.cfg for a modified copy
 * and then persists it. A7 reader power and band are kept separately in a DeviceConfig loaded when
 * the screen opens and pushed to the reader on every change. Permission rows show the current
 * grant or offer a request that falls back to the app settings page. The account section opens two
 * dialogs built on SettingsDialog: the PIN change, which runs app.changePin in a coroutine, and
 * the access-code reset.
 */
package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenriro.driver.app.DeviceConfig
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.Permissions
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.TextScale
import com.zenriro.driver.app.theme.ThemeMode
import com.zenriro.driver.app.theme.Typo
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.data.DriverConfig
import com.zenriro.driver.designsystem.SectionCard
import com.zenriro.driver.designsystem.SettingsControl
import com.zenriro.driver.designsystem.SettingsRow
import com.zenriro.driver.domain.PinRules
import com.zenriro.driver.hardware.A7
import kotlinx.coroutines.launch

// Gelişmiş ayarlar (ADVANCED) — her satır DriverConfig'i kopyalayıp yazar; Back RootView'da.
@Composable
fun SettingsScreen(app: DriverState) {
    val c = LocalPalette.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cfg = app.cfg
    // Every config row goes through here, so the new copy is assigned first and then persisted in
    // the same call.
    val set = { n: DriverConfig -> app.cfg = n; app.persist() }
    // Okuyucu gücü/bandı A7'nin kendi kaydında (DeviceConfig) durur.
    var dev by remember { mutableStateOf(DeviceConfig.load(ctx)) }
    val setDev = { n: DeviceConfig -> dev = n; app.readers.a7.configure(ctx, n.a7Power, n.a7Band) }
    // Geçici PIN ile girildiyse PIN penceresi kendiliğinden açılır.
    var pinOpen by remember { mutableStateOf(app.promptPinChange) }
    var pinNote by remember { mutableStateOf<String?>(null) }
    var resetOpen by remember { mutableStateOf(false) }
    // Shared top spacing and full width for every section card.
    val gap = Modifier.padding(top = 14.dp).fillMaxWidth()

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
    ) {
        Spacer(Modifier.height(6.dp))
        Text(T("Ayarlar"), color = c.tx, style = archivo(28.0, 800, -0.02))
        Text("${app.profile.accessCode} · ${app.profile.vehicle}", color = c.tx5, style = mono(12.0, 500))

        SectionCard(T("NAVİGASYON · TIR ROTASI"), gap) {
            // Stored indexes are clamped for display, so an out-of-range navEngine such as 5 shows
            // as the third option.
            SettingsRow(T("Rota motoru"), T("Ticari araç kısıtlarını hesaplar"),
                SettingsControl.Segment(listOf("CoPilot", "Sygic", T("Uygulama içi")), cfg.navEngine.coerceIn(0, 2)) { set(cfg.copy(navEngine = it)) })
            SettingsRow(T("Yedek harita"), T("Kısıt hesaplamaz, yalnız yedek"),
                SettingsControl.Segment(listOf(T("Sistem"), "Google Maps"), cfg.backupMaps.coerceIn(0, 1)) { set(cfg.copy(backupMaps = it)) })
            // The location service is restarted after set, with app.cfg.telemetrySeconds read from
            // the config that was just stored.
            SettingsRow(T("Telemetri aralığı"), T("Konum güncelleme sıklığı"),
                SettingsControl.Segment(listOf(T("15 sn"), T("30 sn"), T("60 sn")), cfg.telemetry.coerceIn(0, 2)) { set(cfg.copy(telemetry = it)); app.location.start(app.cfg.telemetrySeconds) })
            SettingsRow(T("Konum paylaşımı"), T("Yol durumunu sunucuya iletir"),
                SettingsControl.Toggle(cfg.shareLocation) { set(cfg.copy(shareLocation = it)) })
            val loc = app.location.isAuthorized
            // When the permission is missing, the Open action uses the request launcher; when that
            // launcher is null it opens the app's system settings.
            SettingsRow(T("Konum izni"), T(if (loc) "Sefer takibi ve varış tespiti açık" else "Navigasyon ve varış tespiti için gerekli"),
                if (loc) SettingsControl.Value(T("verildi"), c.ac)
                else SettingsControl.Action(T("Aç")) { Permissions.requestLocation?.invoke() ?: Permissions.openAppSettings(ctx) })
            val bg = app.location.isBackgroundAuthorized
            SettingsRow(T("Arka planda konum"), T(if (bg) "Sistem ayarından değişir" else "Ekran kapalıyken sefer takibi sürsün"),
                if (bg) SettingsControl.Value(T("Her zaman"), c.ac)
                else SettingsControl.Action(T("Aç")) { Permissions.requestBackgroundLocation?.invoke() ?: Permissions.openAppSettings(ctx) })
            // This row appears only while the device's location service is off.
            if (!Permissions.locationServiceOn(ctx)) {
                SettingsRow(T("Cihaz konumu kapalı"), T("Telefonun GPS ayarını açın"),
                    SettingsControl.Action(T("Aç")) { Permissions.openLocationServiceSettings(ctx) })
            }
            Spacer(Modifier.height(14.dp))
            NavSettingsSection(app)
        }

        SectionCard(T("EL TERMİNALİ · PALET OKUMASI"), gap) {
            val r = app.readers.active
            // The label and the action follow the current A7 connection. refresh runs after either
            // branch so the row's name and status update.
            SettingsRow(r.name, r.statusText, SettingsControl.Action(T(if (app.readers.a7.isConnected) "Bağlantıyı kes" else "A7'ye bağlan")) {
                if (app.readers.a7.isConnected) app.readers.a7.disconnect() else app.readers.a7.connect(ctx)
                app.readers.refresh()
            })
            // Güç ve bant dokundukça sıradaki kademeye geçer.
            SettingsRow(T("Çıkış gücü"), T("dBm · uzak paletler için yüksek"), SettingsControl.Action("${dev.a7Power} dBm") {
                // Each tap moves to the next entry in A7.POWER_STEPS, wrapping from the last entry
                // to the first. A value missing from the list gives indexOf -1 and lands on the
                // first entry.
                setDev(dev.copy(a7Power = A7.POWER_STEPS[(A7.POWER_STEPS.indexOf(dev.a7Power) + 1) % A7.POWER_STEPS.size]))
            })
            // The stored band is clamped before it is used as an index into A7.BANDS. The tap then
            // moves to the next band, wrapping to 0.
            val band = dev.a7Band.coerceIn(0, A7.BANDS.lastIndex)
            SettingsRow(T("Frekans bandı"), T("Bölgenize uygun bandı seçin"), SettingsControl.Action(A7.BANDS[band].first) {
                setDev(dev.copy(a7Band = (band + 1) % A7.BANDS.size))
            }, divider = false)
        }

        SectionCard(T("KAMERA · TESLİM FOTOĞRAFI"), gap) {
            SettingsRow(T("Okuma modu"), T("Tek kare veya sürekli tarama"),
                SettingsControl.Segment(listOf(T("Tek"), T("Sürekli")), cfg.camMode.coerceIn(0, 1)) { set(cfg.copy(camMode = it)) })
            // One toggle sets both sound and haptic to the same value.
            SettingsRow(T("Sesli onay ve titreşim"), T("Başarılı çekimde bip, başarısızda titreşim"),
                SettingsControl.Toggle(cfg.sound) { set(cfg.copy(sound = it, haptic = it)) })
            SettingsRow(T("GPS ve zaman damgası"), T("Her kareye konum ve saat işlenir"),
                SettingsControl.Toggle(cfg.gpsStamp) { set(cfg.copy(gpsStamp = it)) }, divider = false)
        }

        SectionCard(T("BAĞLANTI"), gap) {
            SettingsRow(T("Sunucu adresi"), T("Kuyruk boşaltma ucu"), SettingsControl.Value(cfg.serverURL.removePrefix("https://")))
            SettingsRow(T("Cihaz jetonu"), T("Kimlik doğrulama başlığı"),
                SettingsControl.Value(if (cfg.deviceToken.isBlank()) T("verilmedi") else "•••• " + cfg.deviceToken.takeLast(4)))
            SettingsRow(T("Otomatik senkron"), T("30 sn'de bir eşitlenir"),
                SettingsControl.Toggle(cfg.autoSync) { set(cfg.copy(autoSync = it)) })
            SettingsRow(T("Hücresel veri"), T("Wi-Fi yokken veri hattı kullanılır"),
                SettingsControl.Toggle(cfg.cellular) { set(cfg.copy(cellular = it)) }, divider = false)
        }

        SectionCard(T("KULLANIM VE GÜVENLİK"), gap) {
            Text(T("Dil"), color = c.tx, style = archivo(13.5, 600))
            Text(T("Uygulama metinleri · anında uygulanır"), color = c.tx5, style = archivo(11.5, 400))
            Spacer(Modifier.height(8.dp))
            LangSwitch(app)
            Spacer(Modifier.height(8.dp))
            SettingsRow(T("Tema"), T("Karanlık/aydınlık görünüm"),
                SettingsControl.Segment(listOf(T("Gece"), T("Gündüz"), T("Otomatik")), cfg.theme.ordinal) { set(cfg.copy(theme = ThemeMode.entries[it])) })
            SettingsRow(T("Metin boyutu"), T("Saha kullanımı için büyütülebilir"),
                SettingsControl.Segment(TextScale.entries.map { it.name }, cfg.fontSz.coerceIn(0, 2)) {
                    Typo.bodyScale = TextScale.entries[it].factor; set(cfg.copy(fontSz = it))
                })
            SettingsRow(T("Eldiven modu"), T("Dokunma hedeflerini büyütür"),
                SettingsControl.Toggle(cfg.glove) { set(cfg.copy(glove = it)) })
            SettingsRow(T("Birim"), T("Ağırlık ve ölçü"),
                SettingsControl.Segment(listOf("t", "lb"), cfg.unit.coerceIn(0, 1)) { set(cfg.copy(unit = it)) })
            SettingsRow(T("Otomatik kilit"), T("Hareketsizlik süresi"),
                SettingsControl.Segment(listOf(T("1 dk"), T("5 dk"), T("15 dk")), cfg.lock.coerceIn(0, 2)) { set(cfg.copy(lock = it)) })
            SettingsRow(T("Parmak izi ile giriş"), T("Kilit ekranında hızlı giriş"),
                SettingsControl.Toggle(cfg.biometric) { set(cfg.copy(biometric = it)) })
            SettingsRow(T("Kayıt logu"), T("Denetim için tüm işlemler kaydedilir"),
                SettingsControl.Toggle(cfg.auditLog) { set(cfg.copy(auditLog = it)) })
            SettingsRow(T("Uzaktan silme"), T("Cihaz kaybında yönetim verileri silebilir"),
                SettingsControl.Toggle(cfg.wipe) { set(cfg.copy(wipe = it)) }, divider = false)
        }

        SectionCard(T("HESAP"), gap) {
            val pr = app.profile
            SettingsRow(T("Ad"), "", SettingsControl.Value(pr.name))
            SettingsRow(T("Taşıyıcı"), "", SettingsControl.Value(pr.carrier))
            SettingsRow(T("Araç"), "", SettingsControl.Value(pr.vehicle))
            SettingsRow(T("Erişim kodu"), "", SettingsControl.Value(pr.accessCode))
            SettingsRow(T("Sürüm"), "", SettingsControl.Value(app.appVersion))
            // After a successful change, pinNote replaces the default subtitle.
            SettingsRow(T("PIN değiştir"), pinNote ?: T("Mevcut PIN ile kimliğinizi doğrulayın"),
                SettingsControl.Action(T("Değiştir")) { pinOpen = true })
            SettingsRow(T("Kodu değiştir"), T("Erişim kodunu ve PIN'i sıfırlar"),
                SettingsControl.Action(T("Sıfırla")) { resetOpen = true }, divider = false)
        }
        Spacer(Modifier.height(24.dp))
    }

    // The field state is remembered inside this branch, so closing the dialog discards what was
    // typed and reopening starts empty.
    if (pinOpen) {
        var cur by remember { mutableStateOf("") }
        var new by remember { mutableStateOf("") }
        var again by remember { mutableStateOf("") }
        var err by remember { mutableStateOf<String?>(null) }
        var busy by remember { mutableStateOf(false) }
        // Confirm is disabled while busy, which blocks a second changePin during the first.
        // changePin returns an error text or null; null closes the dialog and sets pinNote, while
        // an error is shown under the fields.
        SettingsDialog(T("PIN değiştir"), T("Yeni PIN yalnız bu cihazda saklanır."), T("PIN'i kaydet"), !busy,
            onConfirm = {
                busy = true
                scope.launch {
                    err = app.changePin(cur, new, again)
                    busy = false
                    if (err == null) { pinNote = T("PIN değiştirildi. Bir sonraki girişte yeni PIN geçerli."); pinOpen = false }
                }
            },
            dismiss = T("Şimdi değil"), onDismiss = { pinOpen = false },
        ) {
            PinField(T("Mevcut PIN"), cur) { cur = it }
            PinField(T("Yeni PIN"), new) { new = it }
            PinField(T("Yeni PIN (tekrar)"), again) { again = it }
            err?.let { Text(it, color = c.dg, style = mono(12.0, 600)) }
        }
    }
    // Confirm closes the dialog before resetAccessCode runs.
    if (resetOpen) {
        SettingsDialog(T("Erişim kodunu değiştir?"), T("Bu işlem cihazdaki erişim kodunu ve PIN'i siler; yeniden giriş yapmanız gerekir."),
            T("Sıfırla"), true, onConfirm = { resetOpen = false; app.resetAccessCode() },
            dismiss = T("Vazgeç"), onDismiss = { resetOpen = false },
        ) {}
    }
}

/**
 * Shared dialog frame: title, then custom content, then explanatory body, then confirm and
 * dismiss. Dismissing outside the dialog calls the same onDismiss as the dismiss button.
 */
@Composable
private fun SettingsDialog(
    title: String, body: String, confirm: String, enabled: Boolean, onConfirm: () -> Unit,
    dismiss: String, onDismiss: () -> Unit, content: @Composable () -> Unit,
) {
    val c = LocalPalette.current
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCardBig)).background(c.surf)
                .border(1.dp, c.w17, RoundedCornerShape(M.rCardBig)).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = c.tx, style = archivo(17.0, 700))
            content()
            Text(body, color = c.tx4, style = archivo(12.5, 500))
            // Confirm follows the caller's enabled flag; dismiss is always active.
            PrimaryPill(confirm, enabled) { onConfirm() }
            SecondaryPill(dismiss, onDismiss)
        }
    }
}

@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) {
    // Labelled, masked numeric input used three times in the PIN dialog.
    val c = LocalPalette.current
    Text(label, color = c.tx4, style = mono(11.0, 600, 0.08))
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(M.rPrimary)).background(c.surf3)
            .border(1.dp, c.w12, RoundedCornerShape(M.rPrimary)).padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty()) Text(T("6 hane girin"), color = c.tx6, style = mono(14.0, 500))
        // Yalnız rakam, en çok 6 hane.
        BasicTextField(
            value = value, onValueChange = { onChange(it.filter(Char::isDigit).take(PinRules.LENGTH)) }, singleLine = true,
            textStyle = mono(17.0, 600, 0.3).copy(color = c.tx), cursorBrush = SolidColor(c.ac),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
