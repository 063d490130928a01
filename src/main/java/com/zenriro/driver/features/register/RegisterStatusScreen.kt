/*
 * Shows the status of a driver's application from a remembered RegisterStatusModel and lets the
 * driver act on it. A polling effect asks the server for the status and then uploads pending
 * documents every 30 s, and a lifecycle observer asks again on each resume; both pass the
 * configured server URL and run while the screen is composed. The layout then reads the model. An
 * invalid token replaces everything with restart options. Otherwise a headline and chip follow the
 * status kind, with sections for a rejection note, an approved access code and PIN, and document
 * progress.
 */
package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.app.theme.trUpper
import com.zenriro.driver.designsystem.PrimaryButton
import com.zenriro.driver.designsystem.StatusChip
import com.zenriro.driver.designsystem.TintedButton
import com.zenriro.driver.domain.RegDocKind
import com.zenriro.driver.domain.RegisterStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Başvuru durumu ekranı: durum 30 sn'de bir ve uygulama öne gelince yenilenir, bekleyen belgeler
 * yüklenir. Onayda erişim kodu + geçici PIN ve "Giriş yap" → onSubmit(kod); geçersiz jetonda
 * "Yeniden başla" → onDismiss, "Farklı hesapla giriş" → onClose.
 */
@Composable
fun RegisterStatusScreen(app: DriverState, onSubmit: (String) -> Unit, onDismiss: () -> Unit, onClose: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Remembered once, so the effects keyed on it start once and are not restarted by
    // recomposition.
    val model = remember { RegisterStatusModel(ctx) }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current

    // İlk açılışta ve sonra her 30 sn'de: durum, ardından bekleyen belgeler.
    LaunchedEffect(model) {
        // Checks at once and then every 30 s. The loop ends only when the effect's coroutine is
        // cancelled as the screen leaves composition, which also cuts the delay short.
        while (true) {
            refreshAndUploadPending(model, app.cfg.serverURL)
            delay(30_000)
        }
    }
    // Uygulama öne gelince durum yeniden istenir (çalışan bir istek varsa refresh kendisi döner).
    DisposableEffect(owner, model) {
        // Adding the observer while the lifecycle is already resumed replays ON_RESUME, so the
        // first showing can also ask here.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) scope.launch { refreshStatus(model, app.cfg.serverURL) }
        }
        owner.lifecycle.addObserver(observer)
        // Removed on dispose, so resumes after the screen has left start no more requests.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // Null means there is no status to show; the null cases below read as loading or as failed.
    val s = model.status
    Column(
        Modifier.fillMaxSize().background(p.bg).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(M.cardGap),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackPill(onClose)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(T("BAŞVURU DURUMU").trUpper(), color = p.tx5, style = Ty.crumb(11.0))
                Spacer(Modifier.height(3.dp))
                Text(T("Bluefield Carriers · sürücü başvurusu"), color = p.tx3, style = archivo(12.5, 600), maxLines = 1)
            }
            // The application number is shown only once the model has one.
            if (model.applicationID.isNotEmpty()) Text("#${model.applicationID}", color = p.tx5, style = mono(11.5, 500))
        }

        // An invalid token ends the column here, so no status, documents or last-check note are
        // drawn.
        if (model.invalidToken) {
            RegSection(T("Başvuru jetonu geçersiz")) {
                RegNote(T("Sunucu bu cihazdaki başvuru jetonunu tanımıyor. Yeniden başlayabilir veya sevkiyatla görüşebilirsiniz."), p.dg)
                // The model is reset before onDismiss leaves the screen.
                PrimaryButton(T("Yeniden başla")) { model.reset(); onDismiss() }
                TintedButton(T("Farklı hesapla giriş"), p.tx3, 48.dp, Modifier.fillMaxWidth()) { onClose() }
            }
            return@Column
        }

        // Başlık, çip ve açıklama duruma göre; durum yokken yükleniyor ya da alınamadı.
        val (headline, body) = when (s?.kind) {
            RegisterStatus.Kind.APPROVED -> "Onaylandı" to "Hoş geldiniz! Erişim kodunuz ve geçici PIN'iniz aşağıda. İlk girişte PIN değiştirmeniz istenir."
            RegisterStatus.Kind.REJECTED -> "Reddedildi" to "Başvuru kabul edilmedi. Gerekçe için sevkiyatla görüşün."
            RegisterStatus.Kind.REVIEW -> "İnceleme sürüyor" to "Güvenlik ve uygunluk ekibi belgelerinizi inceliyor · MVR, PSP ve Clearinghouse sorguları yapılıyor."
            RegisterStatus.Kind.SUBMITTED -> "Başvuru alındı" to "Başvurunuz sunucuya ulaştı; belgeler yükleniyor ve inceleme sırasına alındı."
            // With no status, the headline reads as failed only when a message exists and no
            // request is running; a message shown during a new request still reads as loading.
            null -> (if (model.message != null && !model.loading) "Durum alınamadı" else "Durum alınıyor…") to "Sunucudan başvuru durumu isteniyor."
        }
        // Approved uses the accent colour and rejected the danger colour; submitted, review and
        // the no-status case use the warning colour.
        val tone = when (s?.kind) {
            RegisterStatus.Kind.APPROVED -> p.ac
            RegisterStatus.Kind.REJECTED -> p.dg
            else -> p.wn
        }
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(T(headline), color = p.tx, style = archivo(22.0, 700, -0.018), modifier = Modifier.weight(1f))
                // Submitted and review share the in-review chip; with no status there is no chip.
                when (s?.kind) {
                    RegisterStatus.Kind.APPROVED -> StatusChip(T("ONAYLANDI"), tone)
                    RegisterStatus.Kind.REJECTED -> StatusChip(T("REDDEDİLDİ"), tone)
                    null -> {}
                    else -> StatusChip(T("İNCELEMEDE"), tone)
                }
            }
            Text(T(body), color = p.tx3, style = archivo(13.0, 500))
            // Sunucudan gelen hata metni (çevrimdışı vb.) durumun altında gösterilir.
            model.message?.let { RegNote(it, p.dg) }
        }

        // The rejection reason is shown only when the server gave a non-empty note.
        if (s != null && s.kind == RegisterStatus.Kind.REJECTED && s.note.isNotEmpty()) {
            RegSection(T("Açıklama")) { Text(s.note, color = p.tx2, style = archivo(13.5, 500)) }
        }

        if (s != null && s.kind == RegisterStatus.Kind.APPROVED) {
            // The vehicle number is used when no code came back. With neither, a dash shows and no
            // login button is offered.
            val code = s.code ?: s.vehicleNo
            RegSection(T("ERİŞİM KODU")) {
                Text(code ?: "—", color = p.ac, style = mono(26.0, 700, -0.03))
                RegLabel(T("GEÇİCİ PIN"))
                // No temporary PIN means it was already changed, so the driver is told to use the
                // current one.
                if (s.tempPin != null) {
                    Text(s.tempPin, color = p.tx, style = mono(26.0, 700, 0.2))
                    RegNote(T("Geçici PIN'i kimseyle paylaşmayın; ilk girişte kendi 6 haneli PIN'inizi belirlersiniz."))
                } else {
                    RegNote(T("PIN zaten değiştirilmiş · mevcut PIN'inizle giriş yapın."))
                }
                // Login hands this same code to onSubmit.
                if (code != null) PrimaryButton(T("Giriş yap")) { onSubmit(code) }
            }
        }

        // Belge yüklemesi: yüklenen / toplam, bekleyenler, sunucudakiler ve yeniden deneme.
        if (model.totalDocs > 0) {
            // Shown only when the model counts at least one document.
            RegSection(T("Belgeler")) {
                Text("${model.uploaded} / ${model.totalDocs} ${T("yüklendi")}", color = p.tx, style = archivo(14.0, 700))
                if (model.pending.isNotEmpty()) {
                    // Pending kinds are turned into titles through RegDocKind and then translated.
                    RegNote(T("Bekleyen: ") + model.pending.joinToString(", ") { T(RegDocKind.titleOf(it)) })
                }
                if (s != null && s.docs.isNotEmpty()) {
                    RegNote(T("Sunucuda: ") + s.docs.joinToString(", ") { T(RegDocKind.titleOf(it)) })
                }
                // The retry button appears only when nothing is uploading and something is still
                // pending, so it can't start a second upload while one is running.
                if (model.uploading) {
                    RegNote(T("Yükleniyor…"), p.wn)
                } else if (model.pending.isNotEmpty()) {
                    TintedButton(T("Yüklemeyi yeniden dene"), p.ac, 46.dp, Modifier.fillMaxWidth()) {
                        // Launched in the composition's scope, so leaving the screen cancels it.
                        scope.launch { uploadPendingDocs(model, app.cfg.serverURL) }
                    }
                }
            }
        }

        // lastChecked is read as epoch milliseconds and shown as hours and minutes in the current
        // language's locale. For example, a check at 14:05 adds the translated last-check label
        // and 14:05; with no check the suffix is empty.
        val checked = model.lastChecked?.let { SimpleDateFormat("HH:mm", Lang.current.locale).format(Date(it)) }
        RegNote(T("Durum 30 sn'de bir ve uygulama öne gelince yenilenir.") +
            (checked?.let { " · ${T("son kontrol")} $it" } ?: ""))
    }
}
