package com.zenriro.driver.features.register

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.localPalette
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.data.PhotoStore
import com.zenriro.driver.data.RegisterPhotos
import com.zenriro.driver.domain.RegDocKind
import java.io.File

private fun RegStepDocsLambda2(state: MutableState<RegDocKind?>): RegDocKind? = state.value

private fun RegStepDocsLambda5(state: MutableState<File?>): File? = state.value

private fun RegStepDocsLambda8(state: MutableState<RegDocKind?>): RegDocKind? = state.value

private fun RegStepDocsLambda11(state: MutableState<RegDocKind?>): RegDocKind? = state.value

private fun RegStepDocsLambda14(state: MutableIntState): Int = state.intValue

private fun RegStepDocsLambda16_0(
    model: RegisterModel,
    context: Context,
    pending: MutableState<File?>,
    pendingKind: MutableState<RegDocKind?>,
    persistPending: Boolean,
) {
    val file = RegStepDocsLambda5(pending)
    val kind = RegStepDocsLambda8(pendingKind)
    // The capture is saved only when persisting is requested and both the file and its kind are
    // present. In every other case the file is deleted, so an unsaved temporary capture is not
    // kept.
    if (persistPending && file != null && kind != null) {
        model.setDocName(kind, RegisterPhotos.saveFromFile(context, file, kind))
    } else {
        file?.delete()
    }
    RegStepDocsLambda6(pending, null)
    RegStepDocsLambda9(pendingKind, null)
}

private fun RegStepDocsLambda17_0(
    uri: Uri?,
    model: RegisterModel,
    context: Context,
    pendingSourceKind: MutableState<RegDocKind?>,
) {
    val srcK = RegStepDocsLambda8(pendingSourceKind)
    // The photo picker returns a null uri when the user backs out. Nothing is saved then, and the
    // kind is reset below either way.
    if (uri != null && srcK != null) {
        model.setDocName(srcK, RegisterPhotos.saveFromUri(context, uri, srcK))
    }
    RegStepDocsLambda9(pendingSourceKind, null)
}

private fun RegStepDocsLambda18_0(
    success: Boolean,
    model: RegisterModel,
    stepIdx: MutableIntState,
    pendingCaptureKind: MutableState<RegDocKind?>,
) {
    if (success) {
        // A successful capture moves the step forward by exactly one, so index 2 becomes 3.
        RegStepDocsLambda15(stepIdx, RegStepDocsLambda14(stepIdx) + 1)
    } else {
        // On failure the capture kind is dropped and the error flag is raised, and the step index
        // stays where it was.
        RegStepDocsLambda12(pendingCaptureKind, null)
        model.setPhotoError(true)
    }
}

private fun RegStepDocsLambda21_0_0_0_0(
    k: RegDocKind,
    sheetKind: MutableState<RegDocKind?>,
) {
    RegStepDocsLambda3(sheetKind, k)
}

private fun RegStepDocsLambda22_0_0_0(
    model: RegisterModel,
    k: RegDocKind,
    pendingCaptureKind: MutableState<RegDocKind?>,
) {
    // Clears any earlier failure before a new capture is armed, so the error flag reflects only
    // the latest attempt.
    model.setPhotoError(false)
    RegStepDocsLambda12(pendingCaptureKind, k)
}

private fun RegStepDocsLambda22_0_1_0(
    model: RegisterModel,
    k: RegDocKind,
    galleryPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pendingSourceKind: MutableState<RegDocKind?>,
) {
    model.setPhotoError(false)
    // Set before launching, because the picker result handler reads this kind to decide which
    // document the returned uri belongs to.
    RegStepDocsLambda9(pendingSourceKind, k)
    // ImageOnly keeps videos out, since tile thumbnails are decoded with BitmapFactory.
    galleryPicker.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
    )
}

@Composable
private fun DocTile(context: Context, kind: RegDocKind, name: String, modifier: Modifier, onTap: () -> Unit) {
    val p = localPalette.current
    // A name alone is not enough. A recorded name whose file is gone from PhotoStore still shows
    // as an empty tile.
    val has = name.isNotEmpty() && PhotoStore.exists(context, name)
    // Memoise the decoded thumbnail per asset name so we don't
    // re-decode on every recomposition. Decoded with
    // BitmapFactory + a small inSampleSize so the bitmap stays
    // light.
    val bitmap = remember(name) {
        if (name.isEmpty()) null
        else runCatching {
            // A factor of 6 asks for a sixth of each side, about 1/36 of the pixels. BitmapFactory
            // may round it down to 4.
            val opts = BitmapFactory.Options().apply { inSampleSize = 6 }
            val bmp = BitmapFactory.decodeFile(PhotoStore.file(context, name).path, opts)
            bmp?.asImageBitmap()
        }.getOrNull()
    }
    Box(
        modifier = modifier
            .height(140.dp)
            .clip(RoundedCornerShape(M.rCard))
            .background(if (has) p.ac.copy(alpha = 0.1f) else p.surf)
            .border(1.dp, if (has) p.ac.copy(alpha = 0.35f) else p.w24, RoundedCornerShape(M.rCard))
            .clickable(onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // Drawn faint underneath the column so the mark and labels stay readable over the
            // photo.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.35f),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (has) "✓" else "+",
                color = if (has) p.ac else p.mut3,
                style = archivo(24.0, 700),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = T(kind.title),
                color = if (has) p.tx else p.tx4,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = archivo(12.0, 600),
            )
            Spacer(Modifier.height(4.dp))
            // sizeText is called only when the file exists.
            Text(
                text = if (has) {
                    "${RegisterPhotos.sizeText(context, name)} · ${T("dokun: değiştir")}"
                } else {
                    T(if (kind.optional) "isteğe bağlı" else "dokunup çek")
                },
                color = p.tx5,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = mono(10.0, 500),
            )
        }
    }
}
