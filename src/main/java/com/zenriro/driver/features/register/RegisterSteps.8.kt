package com.zenriro.driver.features.register

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.data.RegisterPhotos
import com.zenriro.driver.domain.RegDocKind
import com.zenriro.driver.domain.RegisterRules
import java.io.File

// Documents step: lists the document tiles, launches the camera and gallery
// pickers and shows the choice dialog for a tapped document.
@Composable
fun RegStepDocs(m: RegisterModel) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val kinds = RegisterRules.docKinds(m.draft)
    // Only kinds in the current list with a non-empty reference are counted; entries for other
    // kinds are ignored.
    val uploaded = kinds.count { !m.draft.docs[it.wire].isNullOrEmpty() }
    var selectedDoc by remember { mutableStateOf<RegDocKind?>(null) }
    var pendingFile by remember { mutableStateOf<File?>(null) }
    var pendingKind by remember { mutableStateOf<RegDocKind?>(null) }
    var cameraRequestKind by remember { mutableStateOf<RegDocKind?>(null) }
    var permissionRequestCount by remember { mutableIntStateOf(0) }

    val launchCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingFile
        val kind = pendingKind
        if (saved && file != null && kind != null) m.storePhoto(kind, file)
        // A cancelled or failed capture shows the error only when a request was pending.
        if (!saved && kind != null) m.setPhotoError(true)
        // Cleared on every result so a stale file or kind is never reused by the next capture.
        pendingFile = null
        pendingKind = null
    }
    val pickDoc = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val kind = pendingKind
        if (uri != null && kind != null) m.pickPhoto(kind, uri)
        pendingKind = null
    }
    val requestCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The permission request leaves cameraRequestKind unchanged, so bumping this counter
            // is what restarts the effect. The effect then checks the permission again and opens
            // the camera.
            permissionRequestCount++
        } else {
            // On denial the request is dropped, so the effect does not ask again in a loop.
            cameraRequestKind = null
        }
    }

    // Re-runs after a granted permission request, since the counter key changes.
    LaunchedEffect(cameraRequestKind, permissionRequestCount) {
        val kind = cameraRequestKind ?: return@LaunchedEffect
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCamera.launch(Manifest.permission.CAMERA)
        } else {
            // Cleared before launching so a later counter change cannot open the camera a second
            // time for the same tap.
            cameraRequestKind = null
            val file = RegisterPhotos.tempFile(context, kind)
            pendingFile = file
            pendingKind = kind
            // getUriForFile throws when no provider path covers the file; runCatching turns that
            // into the photo error instead of a crash.
            val uri = runCatching { FileProvider.getUriForFile(context, "${context.packageName}.photos", file) }.getOrNull()
            if (uri == null) m.setPhotoError(true) else launchCamera.launch(uri)
        }
    }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "$uploaded / ${kinds.size} ${T("belge")}",
            color = p.tx,
            style = archivo(14.0, 700),
        )
        Spacer(Modifier.weight(1f))
        Text(
            T("JPEG ≤ 1,5 MB · gönderimden sonra tek tek yüklenir"),
            color = p.tx5,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = mono(10.5, 500),
        )
    }

    kinds.chunked(2).forEach { pair ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            pair.forEach { kind ->
                val ref = m.draft.docs[kind.wire].orEmpty()
                DocTile(context, kind, ref, Modifier.weight(1f)) { selectedDoc = kind }
            }
            // Pads an odd last row, so with 5 kinds the rows hold 2, 2 and 1 tile, and the single
            // tile stays half width.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }

    if (m.photoError) RegNote(T("Fotoğraf kaydedilemedi · tekrar deneyin."), p.dg)
    RegNote(
        T("Belgeyi düz bir zeminde, tüm köşeler çerçevede ve yansımasız çekin. Vesikalık: yüz açık, şapka ve gözlük yok."),
    )

    selectedDoc?.let { kind ->
        val ref = m.draft.docs[kind.wire]
        val hasDoc = !ref.isNullOrEmpty()
        RegChoiceDialog(
            T(kind.title),
            listOf(
                T(if (hasDoc) "Yeniden çek · kamera" else "Kamera") to {
                    // Clears the previous failure before a new attempt.
                    m.setPhotoError(false)
                    cameraRequestKind = kind
                },
                T("Galeriden seç") to {
                    m.setPhotoError(false)
                    // The picker callback reads this to know which document the image belongs to.
                    pendingKind = kind
                    pickDoc.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
            ) + if (hasDoc) listOf(T("Fotoğrafı sil") to {
                m.removeDoc(kind)
            }) else emptyList(),
        ) { selectedDoc = null }
    }
}
