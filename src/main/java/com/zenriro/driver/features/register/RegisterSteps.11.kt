package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.trUpper
import com.zenriro.driver.domain.RegisterRules

// MARK: - SIGN + SUMMARY

@Composable
internal fun RegStepSign(m: RegisterModel) {
    val C = LocalPalette.current
    val d = m.draft

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard))
            .background(C.surf).border(1.dp, C.w17, RoundedCornerShape(M.rCard)),
    ) {
        // Each row's done flag comes from stepFlags by step: 0 personal, 1 CDL, 2 medical, 3
        // compliance, 4 employment, 5 vehicle, 6 documents. Trimming keeps a lone first or last
        // name free of a stray space, and an all-empty name becomes "", which SummaryRow shows
        // dimmed.
        SummaryRow(T("Ad Soyad"), "${d.personal.firstName} ${d.personal.lastName}".trim(), m.stepFlags[0])
        SummaryRow(T("Doğum · telefon"), "${RegFmt.date(d.personal.dob)} · ${d.personal.phone}", m.stepFlags[0])
        SummaryRow(T("Adres"), "${d.personal.city}, ${d.personal.state} ${d.personal.zip}", m.stepFlags[0])
        // Endorsements are joined with no separator, so ["H", "N"] shows as "HN". With none, the
        // trailing " · " part is left off.
        SummaryRow(
            "CDL",
            "${d.cdl.state} ${d.cdl.number} · ${T("Sınıf")} ${d.cdl.cdlClass}" +
                if (d.cdl.endorsements.isEmpty()) "" else " · ${d.cdl.endorsements.joinToString("")}",
            m.stepFlags[1],
        )
        SummaryRow(
            T("CDL geçerlilik"),
            RegFmt.date(d.cdl.expires) +
                if (d.cdl.twic) " · TWIC ${RegFmt.date(d.cdl.twicExpires)}" else "",
            m.stepFlags[1],
        )
        SummaryRow(T("Sağlık belgesi"), "${RegFmt.date(d.medical.expires)} · ${d.medical.examiner}", m.stepFlags[2])
        SummaryRow(
            T("Onaylar"),
            if (RegisterRules.consentsOK(d.compliance)) T("5 / 5 verildi") else T("eksik"),
            m.stepFlags[3],
        )
        SummaryRow(
            T("Beyan"),
            "${d.compliance.accidents3y} ${T("kaza")} · ${d.compliance.violations3y} ${T("ceza")}" +
                (if (d.compliance.dui) " · DUI" else "") +
                (if (d.compliance.suspended) " · ${T("askı")}" else ""),
            m.stepFlags[3],
        )
        SummaryRow(
            T("İş geçmişi"),
            "${d.employment.size} ${T("işveren")} · ${RegisterRules.employmentMonths(d.employment)} / 36 ${T("ay")}",
            m.stepFlags[4],
        )
        SummaryRow(
            T("Araç"),
            if (d.vehicle.ownerOperator) {
                "${T("Kendi aracı")} · ${d.vehicle.year} ${d.vehicle.make} ${d.vehicle.model}"
            } else {
                // An empty unit drops the whole " · #" suffix rather than showing a bare "#".
                T("Şirket aracı") + if (d.vehicle.unit.isEmpty()) "" else " · #${d.vehicle.unit}"
            },
            m.stepFlags[5],
        )
        // Renders as captured over required kinds, for example "3 / 5". It is the last row, so it
        // passes false to skip the divider, since the card border already closes the bottom.
        SummaryRow(
            T("Belgeler"),
            "${RegisterRules.capturedDocs(d).size} / ${RegisterRules.docKinds(d).size}",
            m.stepFlags[6],
            false,
        )
    }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard))
            .background(C.surf).border(1.dp, C.w17, RoundedCornerShape(M.rCard))
            .padding(M.cardPad),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(T("BEYAN VE YETKİLENDİRME").trUpper(), color = C.tx4, style = Ty.crumb(11.0))
        Text(
            T(
                "Bu başvuruda verdiğim bilgilerin doğru ve eksiksiz olduğunu beyan ederim. " +
                    "Taşıyıcının 49 CFR 391 uyarınca önceki işverenlerimden, eyalet sürücü " +
                    "sicillerinden, FMCSA Clearinghouse ve PSP'den bilgi almasına; işe giriş " +
                    "uyuşturucu testi ve geçmiş taraması yapılmasına yetki veriyorum. Yanlış " +
                    "veya eksik beyanın işe alım sürecini sona erdirebileceğini biliyorum.",
            ),
            color = C.tx2, style = archivo(12.5, 400, 0.0, 19.0),
        )
        RegToggleRow(T("Okudum, kabul ediyorum"), null, d.agreed, false) { m.update { x -> x.copy(agreed = it) } }
    }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard))
            .background(C.surf).border(1.dp, C.w17, RoundedCornerShape(M.rCard)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SignaturePad(d.signature) { s -> m.update { x -> x.copy(signature = s) } }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (d.signature.isEmpty()) {
                    T("Parmakla imzalayın")
                } else {
                    "${T("İmza alındı")} · ${RegFmt.date(System.currentTimeMillis())}"
                },
                modifier = Modifier.weight(1f), color = C.tx4, maxLines = 1, style = archivo(12.0, 500),
            )
            // Clear appears only once strokes exist. Resetting to emptyList brings back the sign
            // prompt.
            if (d.signature.isNotEmpty()) {
                Text(
                    T("Temizle"),
                    modifier = Modifier.clip(RoundedCornerShape(M.rSmallBtn))
                        .clickable { m.update { x -> x.copy(signature = emptyList()) } }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = C.ac, style = archivo(13.0, 600),
                )
            }
        }
    }

    RegNote(
        T("Gönderimden sonra başvuru durumunu giriş ekranındaki \"Başvuru durumu\" düğmesinden izleyebilirsiniz."),
    )
}

@Composable
private fun SummaryRow(key: String, value: String, done: Boolean, divider: Boolean = true) {
    val C = LocalPalette.current
    Row(
        Modifier.fillMaxWidth()
            .then(if (divider) Modifier.drawBehind { inset(linePx()) { l, t, r, b -> drawLine(C.w09, Offset(l, b), Offset(r, b)) } } else Modifier)
            .padding(M.cardPad),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            if (done) Phosphor.CheckCircle else Phosphor.Warning,
            tint = if (done) Warn.C else C.tx4, modifier = Modifier.size(14.dp), contentDescription = null,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(key, color = C.tx3, style = archivo(11.0, 600))
            Spacer(Modifier.height(2.dp))
            Text(value, color = if (value.isEmpty()) C.tx4 else C.tx1, style = archivo(13.5, 600), softWrap = true)
        }
    }
}
