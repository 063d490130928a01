/*
 * Builds the loading-report screen for the selected delivery, with three photo slots, loader name,
 * badge and seal fields, and a finger signature, all read from and written back through
 * DriverState keyed by the delivery id. LoadingScreen reads the LoadingRecord on every
 * recomposition and hands it to the header, the field sections and the bottom bar, and each of
 * these calls DriverState setters that produce a new record. Camera and scanner overlays are
 * driven by three remembered flags in LoadingScreen: a photo tile sets the slot and target file,
 * and the capture callback stores the result and clears both. Once the record is marked sent,
 * every input becomes read-only and the bottom bar offers only navigation. Photo files are
 * downscaled, rotated to match EXIF, and saved through PhotoStore; the record keeps only the file
 * name.
 */
package com.zenriro.driver.features

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.data.PhotoStore
import com.zenriro.driver.designsystem.EmptyState
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.LoadingRecord
import com.zenriro.driver.domain.LoadingRules
import com.zenriro.driver.hardware.LoaderFields
import com.zenriro.driver.hardware.LoaderScannerSheet
import com.zenriro.driver.hardware.PhotoCaptureView
import java.io.File

// MARK: - Yükleme tutanağı: 3 fotoğraf, yükleyen bilgileri ve mühür no, yükleyenin imzası.
@Composable
fun LoadingScreen(app: DriverState) {
    val c = LocalPalette.current
    val context = LocalContext.current
    val d = app.selected
    // With no selected delivery there is no record to edit, so only the empty state is drawn and
    // none of the remembered camera or scanner state below is created.
    if (d == null) {
        // Görüntülenecek teslimat yok — boş durum.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(c.bg)
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) { EmptyState(T("Yükleme tutanağı"), T("Açık teslimat yok.")) }
        return
    }
    // The record is read fresh on each recomposition, so every setter call that replaces it
    // redraws the whole screen with the new values.
    val rec = app.loading(d.id)
    // Once sent is true, photo tiles, the scan button, text fields and signature controls are all
    // disabled or hidden, so the submitted report cannot be changed from this screen.
    val sent = rec.sent

    // Kamera durumu — slot >= 0 ve hedef dosya varken PhotoCaptureView gösterilir.
    val capSlot = remember { mutableStateOf(-1) }
    val captureTarget = remember { mutableStateOf<File?>(null) }
    val showScan = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            LoadingHeader(app, d, rec)

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 16.dp, bottom = 20.dp),
            ) {
                // FOTOĞRAFLAR (3)
                SectionKicker(T("FOTOĞRAFLAR"), "${rec.photoCount} / ${LoadingRules.PHOTO_SLOTS}")
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (i in 0 until LoadingRules.PHOTO_SLOTS) {
                        // getOrNull treats a photoSlots or photoFiles list shorter than
                        // PHOTO_SLOTS as empty for the missing indices instead of throwing.
                        val on = rec.photoSlots.getOrNull(i) == true
                        val name = rec.photoFiles.getOrNull(i).orEmpty()
                        val label = LoadingRules.SLOTS[i]
                        // Keyed on rec so the lambda checks the current slot state. Tapping a
                        // filled slot clears it, and tapping an empty slot starts the camera for
                        // that slot.
                        val onTap = remember(rec, i, app, d, context) {
                            {
                                if (rec.photoSlots.getOrNull(i) == true) {
                                    app.setLoadingPhoto(d.id, i, false)
                                } else {
                                    capSlot.value = i
                                    // Each capture gets a new timestamped temp file, so a leftover
                                    // file from an earlier capture is never reused.
                                    captureTarget.value = loadingTarget(context)
                                }
                            }
                        }
                        LoadingPhotoTile(
                            context = context,
                            on = on,
                            file = name,
                            label = label,
                            enabled = !sent,
                            modifier = Modifier.weight(1f),
                            onTap = onTap,
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))
                // YÜKLEYEN
                SectionKicker(
                    T("YÜKLEYEN VE MÜHÜR"),
                    T(if (LoadingRules.loaderOK(rec)) "tamam" else "eksik"),
                )
                Spacer(Modifier.height(10.dp))
                // The scan button is shown only before sending. Its label changes once the record
                // holds an id photo, because a rescan replaces that photo.
                if (!sent) {
                    // Gönderilmeden önce kimlik / yaka kartı taranabilir.
                    val title = T(if (rec.idPhotoFile.isBlank()) "Kimlik / yaka kartından tara" else "Kimlik fotoğrafı eklendi · yeniden tara")
                    val onTap = remember { { showScan.value = true } }
                    SecondaryPill(title, onTap)
                    Spacer(Modifier.height(10.dp))
                }
                // LoaderInfoFields receives sent as readOnly, so after submission the fields still
                // show their values but reject edits.
                LoaderInfoFields(app, d, rec, sent)

                Spacer(Modifier.height(18.dp))
                // YÜKLEYENİN İMZASI
                SectionKicker(
                    T("YÜKLEYENİN İMZASI"),
                    T(if (rec.sigTaken) "alındı" else "bekliyor"),
                )
                Spacer(Modifier.height(10.dp))
                LoadingSignature(app, d, rec, sent)

                Spacer(Modifier.height(14.dp))
                Text(
                    text = T("Cihazı yükleyen depo görevlisine uzatın. Fotoğraflar, mühür numarası, ad ve imza zaman ve konum damgasıyla merkeze gider."),
                    color = c.tx3,
                    style = archivo(12.5, 400),
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }

            // The bottom bar sits outside the scrolling column, which keeps the submit control
            // visible whatever the scroll position.
            LoadingBottomBar(app, d, rec)
        }

        // Kamera — full-screen
        val cf = captureTarget.value
        val cs = capSlot.value
        // The full-screen camera is drawn last inside the Box, so it covers the whole form while a
        // capture is active.
        if (cf != null && cs >= 0) {
            PhotoCaptureView(
                target = cf,
                title = T(LoadingRules.SLOTS[cs].first),
                onDone = remember(context, app, d, cs, cf) {
                    { ok ->
                        if (ok) storeLoadingPhoto(context, app, d.id, cs, cf)
                        // The temp file is deleted and the overlay state reset whether or not the
                        // capture succeeded. A successful capture has already been re-encoded into
                        // PhotoStore by then, and a failed decode simply leaves the slot empty.
                        cf.delete()
                        captureTarget.value = null
                        capSlot.value = -1
                    }
                },
            )
        }

        // Kimlik / yaka kartı tarayıcı
        if (showScan.value) {
            // Blank scanned name or badge values keep what is already on the record. The seal
            // number is always carried over, because the scanner result has no seal field; only
            // the photo is taken as is.
            LoaderScannerSheet(
                onResult = remember(app, d, rec) { { f: LoaderFields ->
                    app.setLoaderInfo(
                        d.id,
                        if (f.name.isBlank()) rec.loaderName else f.name,
                        if (f.badge.isBlank()) rec.loaderBadge else f.badge,
                        rec.sealNo,
                        f.photo,
                    )
                    // Closing the sheet after saving prevents a second result from the same scan
                    // being applied.
                    showScan.value = false
                } },
                onCancel = remember { { showScan.value = false } },
            )
        }
    }
}

// MARK: - Başlık

@Composable
private fun LoadingHeader(state: DriverState, d: Delivery, rec: LoadingRecord) {
    val c = LocalPalette.current
    // Counts how many of the three report parts are complete. For example, photos done and
    // signature taken but loader info missing gives 2, shown as "2 / 3".
    val done = listOf(LoadingRules.photoOK(rec), LoadingRules.loaderOK(rec), rec.sigTaken).count { it }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Geri
        Box(
            modifier = Modifier
                .size(56.dp) // dokunma alanı
                .clip(CircleShape)
                .background(c.surf2)
                .clickable(onClick = remember(state) { { state.screen = DriverScreen.NAV } }),
            contentAlignment = Alignment.Center,
        ) {
            Text("‹", color = c.tx, style = archivo(26.0, weight = 600))
        }
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = T("YÜKLEME TUTANAĞI") + " · ${d.id}",
                color = c.tx5,
                style = mono(10.5, weight = 600, tracking = 0.1),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = d.fromName.ifBlank { T("Merkay deposu") },
                color = c.tx,
                style = archivo(17.0, weight = 700),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Gönderildi rozeti ya da tamamlanan kalem sayısı.
        val chipColor = if (rec.sent) c.ac else c.wn
        // The chip switches to the accent colour and a sent label once the record is submitted.
        // Until then it shows the done count in the warning colour.
        Text(
            text = if (rec.sent) T("GÖNDERİLDİ") else "$done / 3",
            color = chipColor,
            style = mono(12.0, weight = 600, tracking = 0.06),
            modifier = Modifier
                .clip(RoundedCornerShape(M.rChip))
                .background(chipColor.copy(alpha = 0.14f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

// MARK: - Alt çubuk (ilerleme + gönder)

@Composable
private fun LoadingBottomBar(state: DriverState, d: Delivery, rec: LoadingRecord) {
    val c = LocalPalette.current
    // missing drives the bottom bar. An empty list enables submit, and otherwise each entry is
    // listed and counted.
    val missing = LoadingRules.missing(rec)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.bg)
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(c.mut.copy(alpha = 0.5f)),
        )
        Spacer(Modifier.height(12.dp))
        // The order matters: a sent record always shows the navigation action, even if missing
        // would still report items.
        when {
            rec.sent -> {
                Text(
                    text = T("Tutanak merkeze iletildi · yükleme kapatıldı."),
                    color = c.ac,
                    style = mono(12.0, weight = 600),
                )
                Spacer(Modifier.height(12.dp))
                PrimaryPill(
                    title = T("Teslime devam · navigasyon"),
                    onClick = remember(state) { { state.screen = DriverScreen.NAV } },
                )
            }
            missing.isEmpty() -> {
                Text(
                    text = T("Tüm kalemler tamam · gönderilebilir"),
                    color = c.ac,
                    style = mono(12.0, weight = 600),
                )
                Spacer(Modifier.height(12.dp))
                PrimaryPill(
                    title = T("Tutanağı gönder"),
                    onClick = remember(state, d) { { state.submitLoading(d.id) } },
                )
            }
            else -> {
                // Only the part before " (" goes through T. For an item like "Photos (2 / 3)",
                // "Photos" is translated and " (2 / 3)" is appended unchanged. An item with no "
                // (" gets index -1, so substring(length) adds an empty suffix.
                Text(
                    text = T("Eksik") + ": " + missing.joinToString(", ") { item ->
                        val base = item.substringBefore(" (")
                        // " (" ile başlayan ek çevrilmeden korunur.
                        T(base) + item.substring(item.indexOf(" (").let { if (it < 0) item.length else it })
                    },
                    color = c.wn,
                    style = mono(12.0, weight = 600),
                )
                Spacer(Modifier.height(12.dp))
                SecondaryPill(T("%d kalem eksik", missing.size), onClick = remember {{}})
            }
        }
    }
}

// MARK: - Bölüm başlığı

@Composable
private fun SectionKicker(title: String, right: String) {
    val c = LocalPalette.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title sits on the left and the status text on the right, with a weighted spacer
        // between them pushing the status to the edge.
        Text(text = title, color = c.tx5, style = mono(10.5, weight = 600, tracking = 0.1))
        Spacer(Modifier.weight(1f))
        Text(text = right, color = c.tx4, style = mono(11.0, weight = 600))
    }
}

// MARK: - Fotoğraf sütunu

@Composable
private fun LoadingPhotoTile(
    context: Context,
    on: Boolean,
    file: String,
    label: Pair<String, String>,
    enabled: Boolean,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    val c = LocalPalette.current
    // clickable is disabled when enabled is false, so a sent record's tiles ignore taps even
    // though they still render.
    Box(
        modifier = modifier
            .height(132.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (on) c.ac.copy(alpha = 0.1f) else c.surf)
            .border(
                1.dp,
                if (on) c.ac.copy(alpha = 0.35f) else c.w24,
                RoundedCornerShape(14.dp),
            )
            .clickable(enabled = enabled, onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        // A thumbnail is drawn only when the slot is marked on and has a stored file name. A slot
        // marked on with an empty name shows just the check mark.
        if (on && file.isNotEmpty()) {
            // Keyed on the file name, so the file is decoded once per name instead of on every
            // recomposition. A null result, such as a missing file, skips the image.
            val bmp = remember(file) { loadingThumb(context, file) }
            bmp?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(14.dp))
                        .alpha(0.35f),
                )
            }
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(horizontal = 8.dp),
        ) {
            // The mark and the second label both depend on on, so a filled tile reads as taken and
            // offers deletion, while an empty tile shows the slot's hint text.
            Text(
                text = if (on) "✓" else "+",
                color = if (on) c.ac else c.mut3,
                style = archivo(24.0, weight = 700),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = T(label.first),
                color = if (on) c.tx else c.tx4,
                style = archivo(12.0, weight = 600),
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = T(if (on) "çekildi · sil" else label.second),
                color = c.tx5,
                style = mono(10.0, weight = 500),
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// MARK: - Yükleyen alanları

@Composable
private fun LoaderInfoFields(
    state: DriverState,
    d: Delivery,
    rec: LoadingRecord,
    readOnly: Boolean,
) {
    // Yerel düzenleme durumu — kaydedilmiş değerle ilklenir.
    val name = remember(d.id, rec.loaderName) { mutableStateOf(rec.loaderName) }
    // Each local value is keyed on the delivery id and the saved value. When the record changes,
    // for example after a scan fills the name, the field re-initialises from the record instead of
    // keeping stale text.
    val badge = remember(d.id, rec.loaderBadge) { mutableStateOf(rec.loaderBadge) }
    val seal = remember(d.id, rec.sealNo) { mutableStateOf(rec.sealNo) }
    // save always writes all three fields together, so editing one field also persists the current
    // values of the other two.
    val save: () -> Unit = remember(state, d, name, badge, seal) {
        {
            state.setLoaderInfo(d.id, name.value, badge.value, seal.value)
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Every keystroke updates local state and saves straight away, so there is no separate
        // confirm step for these fields.
        LoadingField(T("Yükleyenin adı soyadı"), value = name.value, readOnly = readOnly) { v ->
            name.value = v
            save()
        }
        LoadingField(T("Sicil / rozet no (isteğe bağlı)"), value = badge.value, readOnly = readOnly) { v ->
            badge.value = v
            save()
        }
        LoadingField(T("Mühür no"), value = seal.value, readOnly = readOnly) { v ->
            seal.value = v
            save()
        }
    }
}

@Composable
private fun LoadingField(
    placeholder: String,
    value: String,
    readOnly: Boolean,
    onChange: (String) -> Unit,
) {
    val c = LocalPalette.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(c.surf)
            .border(1.dp, c.w12, RoundedCornerShape(26.dp))
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn in the same Box beneath the text field, and only while the
        // value is empty, so it disappears as soon as anything is typed.
        if (value.isEmpty()) {
            Text(text = placeholder, color = c.tx6, style = mono(13.0, weight = 500), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            readOnly = readOnly,
            textStyle = archivo(15.0, weight = 600).copy(color = c.tx),
            cursorBrush = SolidColor(c.ac),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// MARK: - İmza

@Composable
private fun LoadingSignature(
    state: DriverState,
    d: Delivery,
    rec: LoadingRecord,
    readOnly: Boolean,
) {
    val c = LocalPalette.current
    val context = LocalContext.current
    // Çizgiler — SignaturePad ile aynı veri biçimi.
    val strokes = remember(d.id) { mutableStateOf(rec.signature) }
    // Keyed only on d.id, so later record updates do not reset the strokes being drawn. They are
    // reset only by Clear or by switching delivery.
    val hasInk = strokes.value.isNotEmpty()
    // dirty is true only when there is ink that differs from the saved signature. For example, a
    // saved signature plus one new stroke makes it true.
    val dirty = hasInk && strokes.value != rec.signature

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(M.rCard))
            .background(c.surf2)
            .padding(14.dp),
    ) {
        // Each finished stroke is appended to the local list. Nothing is written to DriverState
        // until Save is tapped.
        SignaturePad(
            strokes = strokes.value,
            enabled = !readOnly,
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            onStroke = remember(strokes) { { s -> strokes.value = strokes.value + listOf(s) } },
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = T(if (rec.sigTaken) "İmza alındı" else "Parmakla imzalayın"),
                color = c.tx4,
                style = archivo(12.0, weight = 500),
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            if (!readOnly) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Clear wipes both the local strokes and the stored signature at once, so an
                    // already saved signature is removed immediately.
                    SmallPill(
                        T("Temizle"),
                        c.tx4,
                        onTap = remember(strokes, state, d) {
                            {
                                strokes.value = emptyList()
                                state.setLoadingSignature(d.id, emptyList())
                            }
                        },
                    )
                    // Save is enabled when there is ink and either the strokes changed or no
                    // signature is recorded yet. An unchanged saved signature therefore cannot be
                    // re-saved.
                    SmallPill(
                        T("Kaydet"),
                        c.ac,
                        enabled = hasInk && (dirty || !rec.sigTaken),
                        onTap = remember(state, d, strokes, context) {
                            {
                                state.setLoadingSignature(d.id, strokes.value)
                                // The strokes are stored first. A failure while rendering the PNG
                                // or queuing its upload is caught and discarded by runCatching, so
                                // the stored strokes stay in place.
                                runCatching {
                                    val path = PhotoStore.savePNG(context, signatureBitmap(strokes.value), "lsig-${d.id}")
                                    state.outbox.enqueueUpload(path, "lsig-${d.id}", "image/png")
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun SmallPill(text: String, color: Color, enabled: Boolean = true, onTap: () -> Unit) {
    Box(
        modifier = Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(color.copy(alpha = 0.14f))
            .clickable(enabled = enabled, onClick = onTap)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled pill keeps its background but draws its text at half alpha.
        Text(
            text = text,
            color = if (enabled) color else color.copy(alpha = 0.5f),
            style = archivo(13.5, weight = 600),
            maxLines = 1,
        )
    }
}

// MARK: - Fotoğraf yardımcıları

private fun loadingTarget(ctx: Context): File {
    // mkdirs is called each time so the photos directory exists before the camera writes to it; it
    // has no effect when the directory is already there.
    val dir = File(ctx.filesDir, "photos").apply { mkdirs() }
    return File(dir, "loadcam-${System.currentTimeMillis()}.jpg")
}

// Çekilen geçici dosyayı küçültüp fotoğraf deposuna kaydeder; kayıtta yalnızca dosya adı tutulur.
private fun storeLoadingPhoto(ctx: Context, app: DriverState, id: String, slot: Int, f: File) {
    // Downscaled to a long side of at most 1600 px before saving. If decoding fails, nothing is
    // recorded and the slot stays empty.
    val bmp = decodeLoading(f, 1600)
    if (bmp == null) return
    // The slot is stored 1-based in the name, so slot 0 of a delivery becomes its "-1" file.
    val name = PhotoStore.saveJPEG(ctx, bmp, "load-$id-${slot + 1}")
    app.setLoadingPhoto(id, slot, true, name)
    // The bitmap is recycled only after the JPEG save and the record update have both run.
    bmp.recycle()
}

// Uzun kenarı en çok max piksele küçültür ve EXIF yönüne göre döndürür.
private fun decodeLoading(f: File, max: Int): Bitmap? {
    try {
        // The first pass reads only the image dimensions, so the size can be checked without
        // allocating the full image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bounds)
        val fullLongSide = bounds.outWidth.coerceAtLeast(bounds.outHeight)
        var sample = 1
        // sample doubles while the sampled long side is still over twice max. For a 4000 px side
        // and max 1600: 4000 > 3200 gives sample 2, then 2000 ≤ 3200 stops, so decoding happens at
        // about 2000 px.
        while (fullLongSide / sample > max * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // decodeFile returns null for an unreadable file, and the function then returns null
        // without reading EXIF.
        var b = BitmapFactory.decodeFile(f.absolutePath, opts) ?: return null

        val longSide = maxOf(b.width, b.height)
        // Exact scaling to max. Continuing the example, 2000 px with s = 0.8 gives 1600 px, and
        // coerceAtLeast keeps each side at 1 px or more.
        if (longSide > max) {
            val s = max.toFloat() / longSide
            b = Bitmap.createScaledBitmap(
                b,
                (b.width * s).toInt().coerceAtLeast(1),
                (b.height * s).toInt().coerceAtLeast(1),
                true,
            )
        }
        // Orientation is read from the original file, because the decoded bitmap carries no EXIF
        // data.
        val exif = ExifInterface(f.absolutePath)
        val rot = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // With normal or unrecognised orientation values, the scaled bitmap is returned without a
        // rotation copy.
        if (rot == 0f) return b
        val m = Matrix().apply { postRotate(rot) }
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    } catch (e: Throwable) {
        // Any failure, including out-of-memory errors since Throwable is caught, yields null,
        // which the caller treats as a failed capture.
        return null
    }
}

// Küçük önizleme — fotoğraf kutusunun arkasında soluk arka plan.
private fun loadingThumb(ctx: Context, fileName: String): Bitmap? {
    return try {
        val f = PhotoStore.file(ctx, fileName)
        if (!f.exists()) return null
        // inSampleSize 4 decodes at a quarter of each dimension, so a 1600 px stored photo becomes
        // a 400 px background thumbnail.
        val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
        BitmapFactory.decodeFile(f.absolutePath, opts)
    } catch (e: Throwable) {
        null
    }
}
