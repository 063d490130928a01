/*
 * Runs the four-step delivery record for the selected delivery: pallet scan, recipient identity,
 * signature, then photos and submission. PODScreen loads the record with app.pod and the per-step
 * completion flags with PODRules.flags, and shows the step held in app.podStep. Changes go back
 * through DriverState calls such as startScan, setIdentity, setSignature, setPhoto, jumpPOD and
 * submitPOD, and the next recomposition redraws from that state. The ID scanner, the manual-ID
 * dialog, the camera and the retake/delete dialog are chosen by local remembered state. A captured
 * photo is written to a cache file, downscaled into PhotoStore by storePodPhoto, and then the
 * cache file is deleted.
 */
package com.zenriro.driver.features

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.data.PhotoStore
import com.zenriro.driver.designsystem.EmptyState
import com.zenriro.driver.designsystem.StepInfo
import com.zenriro.driver.designsystem.StepState
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.PODRecord
import com.zenriro.driver.domain.PODRules
import com.zenriro.driver.domain.TripRules
import com.zenriro.driver.features.register.RegChoiceDialog
import com.zenriro.driver.hardware.IDScannerSheet
import com.zenriro.driver.hardware.PhotoCaptureView
import java.io.File

// Fotoğraf adımının üç karesi: başlık → ipucu.
private val POD_SLOTS = listOf("Araç içi palet" to "yükleme", "Teslim noktası" to "indirme", "İmzalı tutanak" to "evrak")

// Kilitli adıma dokunulunca gösterilen not (adım 1..3).
private val POD_LOCKS = listOf(
    "kimlik adımı okuma bitince açılır",
    "imza adımı kimlik sonrası açılır",
    "fotoğraf adımı imza sonrası açılır",
)

// MARK: - Teslim tutanağı: okuma → kimlik → imza → fotoğraf ve gönderim.
@Composable
fun PODScreen(app: DriverState) {
    val c = LocalPalette.current
    val ctx = LocalContext.current
    // When nothing is selected, the empty state is the only content and the function returns
    // before any step state is remembered.
    val d = app.selected
    // POD ekranında Back yok; teslimat yoksa tek çıkış Şimdi ekranı.
    if (d == null) {
        Column(Modifier.fillMaxSize().background(c.bg).padding(20.dp), verticalArrangement = Arrangement.Center) {
            EmptyState(T("Teslim tutanağı"), T("Açık teslimat yok."))
            Spacer(Modifier.height(14.dp))
            PrimaryPill(T("Şimdi ekranına dön")) { app.screen = DriverScreen.HOME }
        }
        return
    }
    // rec and flags are read again on every recomposition. flags is indexed by step 0..3 and
    // drives both the chip states and the jump check.
    val rec = app.pod(d.id)
    val flags = PODRules.flags(d, rec)
    // Picks the single overlay drawn over the step column in the when block at the bottom of the
    // Box.
    var sheet by remember { mutableStateOf(PodSheet.NONE) }
    // Index into POD_SLOTS of the photo being captured, or -1 when no capture is running. The
    // PHOTO branch reads POD_SLOTS[slot], so slot must be set before sheet becomes PHOTO.
    var slot by remember { mutableStateOf(-1) }
    // The file the camera writes into. While it is null the PHOTO branch draws nothing.
    var target by remember { mutableStateOf<File?>(null) }
    // Index of an already taken photo whose retake/delete dialog is open; -1 means the dialog is
    // closed.
    var choice by remember { mutableStateOf(-1) }
    var note by remember { mutableStateOf<String?>(null) }   // kilit veya fotoğraf hatası
    // Sets slot and target before switching the sheet, so the camera overlay finds both. For
    // example, tapping the second tile sets slot = 1 and target = cacheDir/podcam-<millis>.jpg.
    val shoot = { i: Int ->
        slot = i
        target = File(ctx.cacheDir, "podcam-${System.currentTimeMillis()}.jpg")
        sheet = PodSheet.PHOTO
    }

    // The Box stacks the dialogs and overlays above the step column.
    Box(Modifier.fillMaxSize().background(c.bg)) {
        Column(Modifier.fillMaxSize()) {
            PodHeader(app, d)
            // Chip index i is mapped to lock note i - 1, so a refused tap on chip 1 (identity)
            // shows the first note. A successful jump clears any old note.
            PodSteps(app, d, rec, flags) { i ->
                // İleri atlama yalnız TripRules.canJump izin verdiğinde.
                if (TripRules.canJump(i, flags)) { note = null; app.jumpPOD(i) }
                else note = T(POD_LOCKS[i - 1])
            }
            // weight(1f) gives the step body all the height between the chips and the back bar,
            // and the body scrolls when it is taller.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            ) {
                // Holds either a lock message or a photo-save error. It is cleared by a successful
                // jump, by the back bar, or by a photo that was saved or cancelled.
                note?.let {
                    Text(it, color = c.wn, style = mono(12.0, 600))
                    Spacer(Modifier.height(12.dp))
                }
                // The sent check comes before podStep, so a submitted record shows only the
                // summary whatever step is stored.
                if (rec.sent) PodSent(app)
                else when (app.podStep) {
                    0 -> PodScan(app, d, rec)
                    1 -> PodIdentity(app, d, rec, onScan = { sheet = PodSheet.ID_SCAN }, onManual = { sheet = PodSheet.ID_MANUAL })
                    2 -> PodSignature(app, d, rec)
                    else -> PodPhotos(app, d, rec) { i -> if (rec.photoSlots.getOrNull(i) == true) choice = i else shoot(i) }
                }
            }
            // Shown only after the first step and before sending. Its tap moves to podStep - 1,
            // and its height follows app.hit.touchTarget.
            if (app.podStep > 0 && !rec.sent) {
                Box(
                    Modifier.fillMaxWidth().navigationBarsPadding().height(app.hit.touchTarget)
                        .clickable { note = null; app.jumpPOD(app.podStep - 1) },
                    contentAlignment = Alignment.Center,
                ) { Text(T("‹ Önceki adım"), color = c.tx4, style = archivo(14.0, 600)) }
            }
        }

        // Çekilmiş kare → yeniden çek / sil.
        if (choice >= 0) {
            // Copied into i so the action lambdas keep the tapped index even if choice is reset to
            // -1 before they run.
            val i = choice
            // Retake starts a new capture for the same slot. Delete clears the slot through
            // setPhoto(..., false). The trailing lambda closes the dialog by resetting choice.
            RegChoiceDialog(
                T("%d. fotoğraf", i + 1),
                listOf(T("Yeniden çek") to { shoot(i) }, T("Fotoğrafı sil") to { app.setPhoto(d.id, i, false) }),
            ) { choice = -1 }
        }

        // Only one overlay can be active. NONE draws nothing.
        when (sheet) {
            // The scanner's three values are wrapped into an IDResult and stored on the delivery,
            // then the sheet closes. Cancel only closes the sheet.
            PodSheet.ID_SCAN -> IDScannerSheet(
                // AAMVA sırası: ad, belge türü, belge no.
                onResult = { name, idType, idNo ->
                    app.setIdentity(d.id, DriverState.IDResult(name, idType, idNo)); sheet = PodSheet.NONE
                },
                onCancel = { sheet = PodSheet.NONE },
            )
            // Manual entry produces the IDResult itself and follows the same store-then-close
            // order as the scanner.
            PodSheet.ID_MANUAL -> PodManualId(
                onSave = { r -> app.setIdentity(d.id, r); sheet = PodSheet.NONE },
                onCancel = { sheet = PodSheet.NONE },
            )
            // Because of the short-circuit in the callback, storePodPhoto runs only when ok is
            // true. A cancelled capture (ok false) leaves no error; ok with a successful store
            // leaves no error; ok with a failed store sets the retry message.
            PodSheet.PHOTO -> target?.let { f ->
                PhotoCaptureView(f, T(POD_SLOTS[slot].first)) { ok ->
                    note = if (!ok || storePodPhoto(ctx, app, d.id, slot, f)) null else T("Fotoğraf kaydedilemedi · tekrar deneyin")
                    // Geçici dosya her durumda silinir; kalıcı kopya PhotoStore'dadır.
                    f.delete(); target = null; slot = -1; sheet = PodSheet.NONE
                }
            }
            // No overlay.
            PodSheet.NONE -> {}
        }
    }
}

// MARK: - Başlık

@Composable
private fun PodHeader(app: DriverState, d: Delivery) {
    val c = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This round button leaves for HOME rather than going one step back; the back bar at the
        // bottom handles previous steps.
        Box(
            Modifier.size(app.hit.touchTarget).clip(CircleShape).background(c.surf2)
                .clickable { app.screen = DriverScreen.HOME },
            contentAlignment = Alignment.Center,
        ) { Text("‹", color = c.tx, style = archivo(26.0, 600)) }
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            // The delivery id is appended outside T, so only the label is translated.
            Text(T("TESLİM TUTANAĞI") + " · ${d.id}", color = c.tx5, style = mono(10.5, 600, 0.1),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(d.custShort, color = c.tx, style = archivo(17.0, 700), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // podStep is zero-based, so podStep 2 shows "3 / STEP_COUNT adım".
        Text(
            "${app.podStep + 1} / ${PODRules.STEP_COUNT} " + T("adım"), color = c.ac, style = mono(12.0, 600, 0.06),
            modifier = Modifier.clip(RoundedCornerShape(M.rChip)).background(c.ac.copy(alpha = 0.14f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

// MARK: - Adım şeridi (StepInfo / StepState)

@Composable
private fun PodSteps(app: DriverState, d: Delivery, rec: PODRecord, flags: List<Boolean>, onTap: (Int) -> Unit) {
    val c = LocalPalette.current
    // ACTIVE is checked before DONE, so the current step shows its number and highlight even when
    // its flag is already true.
    fun state(i: Int) = when {
        i == app.podStep -> StepState.ACTIVE
        flags[i] -> StepState.DONE
        else -> StepState.WAITING
    }
    // Each chip's third line is a live summary: scanned/expected cartons, identity and signature
    // status, and photoCount out of PODRules.PHOTO_SLOTS.
    val steps = listOf(
        StepInfo("1", T("Palet okuması"), "${PODRules.scanned(d, rec)} / ${d.exp} " + T("koli"), state(0)),
        StepInfo("2", T("Teslim alan kimliği"), T(if (rec.idTaken) "alındı" else "okutulmadı"), state(1)),
        StepInfo("3", T("İmza"), T(if (rec.sigTaken) "alındı" else "alınmadı"), state(2)),
        StepInfo("4", T("Fotoğraf ve gönderim"), "${rec.photoCount} / ${PODRules.PHOTO_SLOTS} " + T("kare"), state(3)),
    )
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        steps.forEachIndexed { i, s ->
            val col = when (s.state) { StepState.DONE -> c.ac; StepState.ACTIVE -> c.tx; StepState.WAITING -> c.tx5 }
            // The chip only reports its index through onTap; PODScreen decides whether the jump is
            // allowed.
            Column(
                Modifier.weight(1f).heightIn(min = app.hit.touchTarget).clip(RoundedCornerShape(M.rMid))
                    .background(if (s.state == StepState.ACTIVE) c.surf2 else c.surf)
                    .clickable { onTap(i) }.padding(8.dp),
            ) {
                // A finished step shows a check mark in place of its number.
                Text(if (s.state == StepState.DONE) "✓" else s.no, color = col, style = mono(11.0, 700))
                Text(s.title, color = col, style = archivo(11.5, 600), maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(s.note, color = c.tx5, style = mono(10.0, 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// MARK: - 1 · Palet okuması

@Composable
private fun PodScan(app: DriverState, d: Delivery, rec: PODRecord) {
    val c = LocalPalette.current
    val ctx = LocalContext.current
    // scanned and ok both come from PODRules, so the count and the continue button stay consistent
    // with the step flags.
    val scanned = PODRules.scanned(d, rec)
    val ok = PODRules.scanOK(d, rec)
    val reader = app.readers.active
    Text("$scanned / ${d.exp}", color = if (ok) c.ac else c.tx, style = mono(40.0, 700, -0.03))
    Text(T("koli okundu"), color = c.tx4, style = mono(12.0, 600))
    Spacer(Modifier.height(10.dp))
    // The shortfall is d.exp - scanned. For example, 24 expected with 20 scanned shows "4 koli
    // eksik".
    Text(
        if (ok) T("Tüm koliler okundu · çift okuma tek kayda indirildi.")
        else T("El terminaliyle palet etiketlerini okutun ·") + " ${d.exp - scanned} " + T("koli eksik."),
        color = c.tx3, style = archivo(13.0, 500),
    )
    Spacer(Modifier.height(14.dp))
    // Etkin okuyucu: A7 bağlı değilse demo okuyucu.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard)).background(c.surf).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(reader.name, color = c.tx2, style = archivo(13.0, 600), modifier = Modifier.weight(1f))
            Text(if (app.scanning) T("okuyor") else reader.statusText, color = if (app.scanning) c.wn else c.tx4, style = mono(12.0, 500))
        }
        // The connect block appears only while the A7 is disconnected. After connect, refresh is
        // called so readers.active and its status text are updated.
        if (!app.readers.a7.isConnected) {
            Spacer(Modifier.height(8.dp))
            Text(T("A7 bağlı değil · okuma demo okuyucuyla tutanağa işlenir."), color = c.tx5, style = archivo(12.0, 500))
            Spacer(Modifier.height(10.dp))
            SecondaryPill(T("Bağlan")) { app.readers.a7.connect(ctx); app.readers.refresh() }
        }
    }
    Spacer(Modifier.height(16.dp))
    // A complete scan wins over the scanning flag, so continue is offered as soon as the count is
    // reached. Otherwise a running scan disables the button.
    when {
        ok -> PrimaryPill(T("Devam · kimlik")) { app.jumpPOD(1) }
        app.scanning -> PrimaryPill(T("Okunuyor…"), enabled = false) {}
        else -> PrimaryPill(T("Okumayı başlat")) { app.startScan(d.id) }
    }
}

// MARK: - 2 · Teslim alan kimliği

@Composable
private fun PodIdentity(app: DriverState, d: Delivery, rec: PODRecord, onScan: () -> Unit, onManual: () -> Unit) {
    val c = LocalPalette.current
    Text(T(if (rec.idTaken) "Kimlik okutuldu" else "Kimlik okutulmadı"), color = if (rec.idTaken) c.ac else c.tx, style = archivo(17.0, 700))
    Text(T(if (rec.idTaken) "kimlik kaydı alındı" else "ehliyet veya kurum kartı"), color = c.tx5, style = mono(12.0, 500))
    Spacer(Modifier.height(14.dp))
    // For a taken identity, the name falls back to an empty string. listOfNotNull drops a missing
    // type or number before joining with " · ".
    if (rec.idTaken) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard)).background(c.surf).padding(14.dp)) {
            Text(rec.idName.orEmpty(), color = c.tx, style = archivo(15.0, 700))
            Text(listOfNotNull(rec.idType, rec.idNo).joinToString(" · "), color = c.tx4, style = mono(12.0, 500))
        }
        Spacer(Modifier.height(10.dp))
        SecondaryPill(T("Kaydı sil")) { app.clearIdentity(d.id) }
        Spacer(Modifier.height(10.dp))
        PrimaryPill(T("Devam · imza")) { app.jumpPOD(2) }
    } else {
        // Both actions only raise a flag in PODScreen, which opens the scanner sheet or the manual
        // dialog.
        PrimaryPill(T("Kimliği okut · kamera")) { onScan() }
        Spacer(Modifier.height(10.dp))
        SecondaryPill(T("Elle gir"), onManual)
    }
}

@Composable
private fun PodManualId(onSave: (DriverState.IDResult) -> Unit, onCancel: () -> Unit) {
    val c = LocalPalette.current
    // These fields live inside the dialog's composition, so closing it and opening it again starts
    // with empty fields.
    var name by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("") }
    var no by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onCancel) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCardBig)).background(c.surf).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(T("KİMLİK · ELLE GİRİŞ"), color = c.tx5, style = mono(10.5, 600, 0.1))
            Text(T("Teslim alan kişi"), color = c.tx, style = archivo(17.0, 700))
            PodField(T("Ad Soyad · görev"), name) { name = it }
            PodField(T("Belge türü (örn. NJ Driver License)"), type) { type = it }
            PodField(T("Belge no"), no) { no = it }
            // Save is enabled only for a non-blank name. All fields are trimmed, and a blank type
            // is replaced by the translated "Kimlik kartı". The number may stay empty.
            PrimaryPill(T("Kaydet"), enabled = name.isNotBlank()) {
                onSave(DriverState.IDResult(name.trim(), type.trim().ifEmpty { T("Kimlik kartı") }, no.trim()))
            }
            SecondaryPill(T("Vazgeç"), onCancel)
        }
    }
}

@Composable
private fun PodField(placeholder: String, value: String, onChange: (String) -> Unit) {
    val c = LocalPalette.current
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(26.dp)).background(c.surf3)
            .border(1.dp, c.w12, RoundedCornerShape(26.dp)).padding(horizontal = 18.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn underneath the field only while the value is empty; the Box
        // stacks the two.
        if (value.isEmpty()) Text(placeholder, color = c.tx6, style = mono(13.0, 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = true,
            textStyle = archivo(15.0, 600).copy(color = c.tx), cursorBrush = SolidColor(c.ac),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// MARK: - 3 · İmza

@Composable
private fun PodSignature(app: DriverState, d: Delivery, rec: PODRecord) {
    val c = LocalPalette.current
    // Çizgiler yerelde birikir; "Devam" ile tutanağa işlenir.
    var strokes by remember(d.id) { mutableStateOf(rec.signature) }
    // Each completed stroke is appended as a new list, so the pad sees a new value and redraws.
    SignaturePad(strokes, Modifier.fillMaxWidth().height(220.dp)) { s -> strokes = strokes + listOf(s) }
    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(T(if (rec.sigTaken) "İmza alındı" else "Parmakla imzalayın"), color = c.tx4, style = archivo(12.5, 500),
            modifier = Modifier.weight(1f))
        // Clear empties both the local strokes and the stored signature.
        Text(
            T("Temizle"), color = c.tx3, style = archivo(13.5, 600),
            modifier = Modifier.clip(RoundedCornerShape(M.rSmallBtn)).background(c.surf2)
                .clickable { strokes = emptyList(); app.clearSignature(d.id) }
                .padding(horizontal = 18.dp, vertical = 12.dp),
        )
    }
    Spacer(Modifier.height(10.dp))
    Text(T("Cihazı teslim alan kişiye uzatın. İmza, ad ve zaman damgası tutanağa işlenir."), color = c.tx3, style = archivo(12.5, 400))
    Spacer(Modifier.height(16.dp))
    // Enabled only when at least one stroke exists. The signature is written only if it differs
    // from the stored one, and then the screen jumps to step 3.
    PrimaryPill(T(if (strokes.isEmpty()) "İmza bekleniyor" else "Devam · fotoğraf"), enabled = strokes.isNotEmpty()) {
        if (strokes != rec.signature) app.setSignature(d.id, strokes)
        app.jumpPOD(3)
    }
}

// MARK: - 4 · Fotoğraf ve gönderim

@Composable
private fun PodPhotos(app: DriverState, d: Delivery, rec: PODRecord, onTap: (Int) -> Unit) {
    val c = LocalPalette.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A slot counts as taken only if photoSlots has true at that index. getOrNull treats a
        // shorter list as not taken.
        POD_SLOTS.forEachIndexed { i, (title, hint) ->
            val on = rec.photoSlots.getOrNull(i) == true
            Column(
                Modifier.weight(1f).height(120.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (on) c.ac.copy(alpha = 0.1f) else c.surf)
                    .border(1.dp, if (on) c.ac.copy(alpha = 0.35f) else c.w24, RoundedCornerShape(14.dp))
                    .clickable { onTap(i) }.padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(if (on) "✓" else "+", color = if (on) c.ac else c.mut3, style = archivo(24.0, 700))
                Text(T(title), color = if (on) c.tx else c.tx4, style = archivo(12.0, 600), maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(T(if (on) "çekildi" else hint), color = c.tx5, style = mono(10.0, 500), maxLines = 1)
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    // Lists what still blocks submission. The send button is gated separately by canSubmit.
    val missing = PODRules.missing(d, rec)
    if (missing.isNotEmpty()) {
        // " (n/3)" eki çevrilmeden korunur.
        Text(
            T("Eksik: ") + missing.joinToString(", ") { T(it.substringBefore(" (")) + it.removePrefix(it.substringBefore(" (")) },
            color = c.wn, style = mono(12.0, 600),
        )
        Spacer(Modifier.height(12.dp))
    }
    // submitPOD sets the record as sent, after which PODScreen shows PodSent in place of the
    // steps.
    PrimaryPill(T("Teslim kaydını gönder"), enabled = PODRules.canSubmit(d, rec)) { app.submitPOD(d.id) }
}

@Composable
private fun PodSent(app: DriverState) {
    val c = LocalPalette.current
    Text(T("Kayıt gönderildi"), color = c.ac, style = archivo(17.0, 700))
    Spacer(Modifier.height(6.dp))
    // The second sentence depends on app.online: delivered to the server, or queued on the device.
    Text(
        T("Ops ve HQ'ya \"teslimat yapıldı\" bildirimi gitti. ") +
            T(if (app.online) "Kayıt sunucuya ulaştı." else "Çevrimdışısınız; kayıt cihazda kuyrukta, bağlantı gelince gönderilecek."),
        color = c.tx3, style = archivo(13.0, 500),
    )
    Spacer(Modifier.height(16.dp))
    PrimaryPill(T("Şimdi ekranına dön")) { app.screen = DriverScreen.HOME }
}

// Çekilen kareyi küçültüp fotoğraf deposuna kaydeder; başarısızsa false.
private fun storePodPhoto(ctx: Context, app: DriverState, id: String, slot: Int, f: File): Boolean {
    // runCatching covers exceptions, and decodeFile's null for an undecodable file also ends in
    // false. inSampleSize 2 halves each side, so 4000×3000 decodes to 2000×1500.
    val bmp = runCatching {
        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = 2 })
    }.getOrNull() ?: return false
    // The stored name uses the one-based slot, so slot 0 of delivery <id> becomes "pod-<id>-1".
    val name = PhotoStore.saveJPEG(ctx, bmp, "pod-$id-${slot + 1}")
    // The bitmap is freed only after the JPEG has been written from it.
    bmp.recycle()
    // The slot is marked as taken only after the save, together with the stored name.
    app.setPhoto(id, slot, true, name)
    return true
}
