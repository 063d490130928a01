/*
 * Renders the driver's home screen from a shared DriverState and changes screens only by assigning
 * state.screen. HomeScreen keeps a clock value that is refreshed every 30 seconds and passes it to
 * JobCard, which uses it for the ETA. JobCard gets the trip and proof-of-delivery records for the
 * current job and asks TripRules for a stage number. That stage lights the FlowStrip bars and
 * decides which action buttons appear. StopsBox keeps its own expand and copy-message state and
 * hands a dial callback to each StopRow. The queue summary row is shown whether or not there is a
 * job.
 */
package com.zenriro.driver.features

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.EmptyState
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.Fmt
import com.zenriro.driver.domain.PODRules
import com.zenriro.driver.domain.TripRules
import kotlinx.coroutines.delay

// Ana sayfa — aktif işin özeti (varsa), yoksa panoya giriş + kuyruk özeti.
@Composable
fun HomeScreen(app: DriverState) {
  val p = LocalPalette.current
  // 30 sn'de bir zamanı tazele — varış saati (ETA) için hafif tik.
  var now by remember { mutableStateOf(System.currentTimeMillis()) }
  // Keyed on Unit, the loop starts once when HomeScreen enters composition and is cancelled when
  // it leaves. It waits before its first write, so the first refresh comes 30 seconds after the
  // remembered initial value. Each write to now recomposes only the code that reads it.
  LaunchedEffect(Unit) { while (true) { delay(30_000L); now = System.currentTimeMillis() } }
  // curJob is read once per recomposition; a null value selects the empty-state branch below.
  val job = app.curJob
  Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
  ) {
    Spacer(Modifier.height(6.dp))
    Text(T("Şimdi"), color = p.tx, style = archivo(28.0, 800, -0.02))
    Text(
      "${app.profile.name} · ${app.profile.carrierLine}",
      color = p.tx5, style = mono(12.0, 500),
    )
    Spacer(Modifier.height(16.dp))

    // Geçici PIN ile girildi → kalıcı PIN'i bir dokunuşta belirlet.
    if (app.promptPinChange) {
      // The whole banner is the tap target, and tapping it only switches the screen to ADVANCED.
      Column(
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(M.rCard))
          .background(p.wn.copy(alpha = 0.10f))
          .clickable { app.screen = DriverScreen.ADVANCED }
          .padding(14.dp),
      ) {
        Text(T("Kendi PIN'inizi belirleyin"), color = p.wn, style = archivo(13.5, 700))
        Text(
          T("Merkezin verdiği geçici PIN ile girdiniz; kendi PIN'inizi belirleyin."),
          color = p.tx3, style = archivo(12.5, 500),
        )
      }
      Spacer(Modifier.height(14.dp))
    }

    if (job == null) {
      EmptyState(
        T("Açık iş yok"),
        T("Panodan ilan kabul edin veya deponun size tayin etmesini bekleyin."),
      )
      Spacer(Modifier.height(14.dp))
      PrimaryPill(T("Yük panosunu aç")) { app.screen = DriverScreen.BOARD }
    } else {
      // now is passed down so the ETA text is recomputed on every 30-second tick.
      JobCard(app, job, now)
    }

    Spacer(Modifier.height(14.dp))
    QueueTeaser(app)

    Spacer(Modifier.height(24.dp))
  }
}

@Composable
private fun JobCard(state: DriverState, job: Delivery, now: Long) {
  val p = LocalPalette.current
  val trip = state.trip(job.id)
  val pod = state.pod(job.id)
  // The stage is an Int, and the when block below handles 0 and 1 explicitly. Any other value,
  // including one above 3, falls into the delivery-report branch.
  val stage = TripRules.stage(trip, PODRules.isDone(job, pod))
  // Remaining miles come from the job's total miles and the trip's progress. Minutes are then
  // derived from that remainder at the fixed CRUISE_MPH.
  val rem = TripRules.remaining(job.mi, trip.progress)
  val min = TripRules.minutes(rem, TripRules.CRUISE_MPH)
  val chipColor = when {
    // arrived is tested before isOn, so a trip that is both gets the arrived color.
    TripRules.arrived(trip) -> p.ac
    TripRules.isOn(trip) -> p.wn
    else -> p.tx5
  }
  Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCardBig))
      .background(p.surf).padding(18.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(job.id, color = p.tx4, style = mono(12.5, 600))
      Spacer(Modifier.weight(1f))
      Text(
        TripRules.chipText(trip), color = chipColor, style = mono(11.0, 600, 0.1),
        modifier = Modifier.clip(RoundedCornerShape(M.rChip))
          .background(chipColor.copy(alpha = 0.15f))
          .padding(horizontal = 9.dp, vertical = 5.dp),
      )
    }
    Spacer(Modifier.height(10.dp))
    Text(job.custShort, color = p.tx, style = archivo(22.0, 800, -0.01))
    Text(job.addrNoCountry, color = p.tx4, style = archivo(13.0, 500))
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
      // Before the trip is on, the full job mileage is shown instead of the computed remainder.
      Stat(T("KALAN"), "${if (TripRules.isOn(trip)) rem else job.mi} mi")
      // An ETA is shown only while the trip is on and has not arrived; in every other case the
      // value is an em dash.
      Stat(T("VARIŞ"), if (TripRules.isOn(trip) && !TripRules.arrived(trip)) TripRules.etaText(now, min) else "—")
      // job.exp is shown as-is under the parcel-count label.
      Stat(T("KOLİ"), job.exp.toString())
    }
    Spacer(Modifier.height(14.dp))
    FlowStrip(stage)
    Spacer(Modifier.height(14.dp))

    StopsBox(job)

    Spacer(Modifier.height(16.dp))
    when (stage) {
      // startTrip runs before the screen switch, so the trip has been started in state by the time
      // NAV is shown.
      0 -> PrimaryPill(T("Yola çık")) {
        state.startTrip(job.id)
        state.screen = DriverScreen.NAV
      }
      1 -> {
        PrimaryPill(T("Navigasyonu aç")) { state.screen = DriverScreen.NAV }
        // Yükleme tutanağı hâlâ bekliyorsa onu da sun.
        if (state.loadingPending(job.id)) {
          Spacer(Modifier.height(10.dp))
          // This button appears only while loadingPending is true for this job, so it disappears
          // once state reports the loading report as finished.
          SecondaryPill(T("Yükleme tutanağı")) { state.openLoading() }
        }
        Spacer(Modifier.height(10.dp))
        // Each tap calls advanceTrip once for this job, so progress, remaining miles and stage
        // move forward only on the driver's taps.
        SecondaryPill(T("Konumu ilerlet")) { state.advanceTrip(job.id) }
      }
      else -> {
        // This branch covers every stage other than 0 and 1.
        PrimaryPill(T("Teslim tutanağı")) { state.openPOD(0) }
        // Yükleme tutanağı hâlâ bekliyorsa teslimle birlikte onu da sun.
        if (state.loadingPending(job.id)) {
          Spacer(Modifier.height(10.dp))
          SecondaryPill(T("Yükleme tutanağı")) { state.openLoading() }
        }
      }
    }
    // A non-null boardMessage is shown under the buttons at any stage.
    state.boardMessage?.let {
      Spacer(Modifier.height(10.dp))
      Text(it, color = p.wn, style = archivo(12.5, 600))
    }
  }
}

@Composable
private fun Stat(label: String, value: String) {
  val p = LocalPalette.current
  Column {
    Text(label, color = p.tx6, style = mono(10.0, 600, 0.1))
    Text(value, color = p.tx, style = mono(18.0, 700))
  }
}

@Composable
private fun FlowStrip(stage: Int) {
  val p = LocalPalette.current
  val labels = listOf(T("KABUL"), T("YOLDA"), T("VARIŞ"), T("TUTANAK"))
  Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.Top,
  ) {
    labels.forEachIndexed { i, l ->
      val on = i <= stage
      Column(Modifier.weight(1f)) {
        Box(
          Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
            .background(if (on) p.ac else p.surf2),
        )
        Spacer(Modifier.height(6.dp))
        Text(l, color = if (on) p.tx3 else p.tx6, style = mono(9.5, 600, 0.08))
      }
    }
  }
}

@Composable
private fun QueueTeaser(state: DriverState) {
  val p = LocalPalette.current
  // Tapping anywhere on the row switches to the DEVICE screen.
  Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard))
      .background(p.surf2).clickable { state.screen = DriverScreen.DEVICE }.padding(14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier.size(8.dp).clip(CircleShape)
        .background(if (state.queueCount == 0) p.ac else p.wn),
    )
    Spacer(Modifier.size(10.dp))
    Column(Modifier.weight(1f)) {
      Text(
        if (state.queueCount == 0) T("Kuyruk boş")
        else "${state.queueCount} ${T("kayıt kuyrukta")}",
        color = p.tx2, style = archivo(13.5, 700),
      )
      // A null lastSyncAt means no sync has happened yet, which shows a fixed text instead of a
      // relative time.
      val lastAt = state.outbox.lastSyncAt
      Text(
        if (lastAt != null) "${T("son senkron")} ${Fmt.ago(lastAt)}"
        else T("henüz senkron yok"),
        color = p.tx5, style = mono(11.0, 500),
      )
    }
    Text("›", color = p.tx5, style = archivo(18.0, 700))
  }
}

@Composable
fun PrimaryPill(title: String, enabled: Boolean = true, onClick: () -> Unit) {
  val p = LocalPalette.current
  Box(
    Modifier.fillMaxWidth().height(58.dp).clip(RoundedCornerShape(M.rCard))
      .background(if (enabled) p.ac else p.ac.copy(alpha = 0.45f))
      .clickable(enabled = enabled) { onClick() },
    contentAlignment = Alignment.Center,
  ) { Text(title, color = Color.White, style = archivo(16.0, 700)) }
}

// Yükleme ve teslim duraklarının adres/irtibat bilgisi; numaraya "Ara" dokunuşu.
@Composable
private fun StopsBox(job: Delivery) {
  val p = LocalPalette.current
  val clipboard = LocalClipboardManager.current
  val context = LocalContext.current
  // Adres ve irtibat isteğe bağlı: varsayılan kapalı; kullanıcı kendi açar.
  var open by remember { mutableStateOf(false) }
  // This holds the message shown after a failed dial. Nothing in this composable clears it, so it
  // remains until StopsBox leaves composition.
  var copied by remember { mutableStateOf<String?>(null) }
  // Cihazda telefon uygulaması yoksa (tablet/emülatör) arama fail edebilir;
  // exception UI thread'i öldürmesin, numara panoya kopyalansın.
  val dial: (String) -> Unit = { phone ->
    runCatching {
      // Every character except digits and '+' is removed. For example, "+1 (555) 010-2000" becomes
      // "+15550102000".
      val digits = phone.filter { it.isDigit() || it == '+' }
      // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
      // FLAG_ACTIVITY_NEW_TASK is added to the intent, and runCatching catches the exception
      // thrown when no app handles it.
      context.startActivity(
        Intent(Intent.ACTION_DIAL,
          Uri.parse("tel:$digits"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }.onFailure {
      // The clipboard receives the original phone string, not the filtered digits.
      clipboard.setText(AnnotatedString(phone))
      copied = T("Arama uygulaması yok · numara kopyalandı")
    }
  }
  Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard))
      .background(p.surf2).padding(14.dp),
  ) {
    // Tapping anywhere on the header row toggles open.
    Row(
      Modifier.fillMaxWidth().clickable { open = !open },
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        T("ADRES VE İRTİBAT"),
        color = p.tx5, style = mono(10.5, 600, 0.10),
      )
      Spacer(Modifier.weight(1f))
      Text(
        T(if (open) "Gizle" else "Göster"),
        color = p.ac, style = mono(11.5, 600),
      )
    }
    // The stop details are composed only while open is true. The copied message is inside this
    // block, so it is hidden whenever the box is collapsed.
    if (open) {
    Spacer(Modifier.height(12.dp))
    StopRow(
      kicker = T("YÜKLEME"),
      name = job.fromName.ifBlank { T("Merkay deposu") },
      addr = job.fromAddr.ifBlank { "—" },
      phone = job.fromPhone, onCall = dial,
    )
    Spacer(Modifier.height(12.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(p.mut.copy(alpha = 0.5f)))
    Spacer(Modifier.height(12.dp))
    // The delivery stop uses the customer's short name and address as-is, with no blank fallback.
    StopRow(
      kicker = T("TESLİM"),
      name = job.custShort,
      addr = job.addrNoCountry,
      phone = job.toPhone, onCall = dial,
    )
    copied?.let {
      Spacer(Modifier.height(10.dp))
      Text(it, color = p.wn, style = archivo(11.5, 600))
    }
    }
  }
}

@Composable
private fun StopRow(kicker: String, name: String, addr: String, phone: String, onCall: (String) -> Unit) {
  val p = LocalPalette.current
  Column(Modifier.fillMaxWidth()) {
    Text(kicker, color = p.tx5, style = mono(10.0, 600, 0.1))
    Spacer(Modifier.height(4.dp))
    Text(name, color = p.tx, style = archivo(14.5, 700))
    Text(addr, color = p.tx4, style = archivo(12.5, 500))
    // A blank phone number shows no call chip, so onCall cannot be triggered for that stop.
    if (phone.isNotBlank()) {
      // Numaraya dokununca arama açılır.
      Spacer(Modifier.height(10.dp))
      Row(
        Modifier.clip(RoundedCornerShape(M.rChip))
          .background(p.ac.copy(alpha = 0.14f))
          .clickable(onClick = { onCall(phone) })
          .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(T("Ara"), color = p.ac, style = mono(11.5, 700, 0.06))
        Spacer(Modifier.width(10.dp))
        // The number is limited to one line so a long value cannot grow the chip's height.
        Text(
          phone, color = p.ac, style = mono(13.0, 600),
          maxLines = 1,
        )
      }
    }
  }
}
