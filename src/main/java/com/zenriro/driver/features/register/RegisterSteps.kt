package com.zenriro.driver.features.register

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.localPalette
import com.zenriro.driver.designsystem.SegmentControl
import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.RegisterRules
import java.util.Calendar

@Composable
fun RegStepPersonal(app: DriverState, m: RegisterModel) {
    val p = localPalette.current
    val d = m.draft.personal
    // The year is computed once per composition, so the offered birth-year range stays fixed while
    // this step stays on screen.
    val thisYear = remember { Calendar.getInstance().get(Calendar.YEAR) }

    RegSection(T("DİL / LANGUAGE")) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(T("Uygulama dili"), Modifier.weight(1f), color = p.tx,
                style = archivo(14.0, 600))
            SegmentControl(listOf("Türkçe", "English"),
                if (app.lang == Lang.TR) 0 else 1,
                { i -> val l = if (i == 0) Lang.TR else Lang.EN
                    // The app language and the draft are updated together, so the screen switches
                    // at once and the draft records the choice as its code.
                    app.applyLang(l); m.update { it.copy(lang = l.code) } })
        }
    }

    RegSection(T("KİMLİK")) {
        RegField(T("Ad"), d.firstName) { v -> m.personal { it.copy(firstName = v) } }
        RegField(T("Soyad"), d.lastName) { v -> m.personal { it.copy(lastName = v) } }
        // Birth years offered: from 16 back to 90 years before the current year
        RegDateField(T("Doğum tarihi"), d.dob, { ms -> m.personal { it.copy(dob = ms) } },
            years = (thisYear - 16) downTo (thisYear - 90))
        // Only these two statuses show a note. Every other status from ageStatus shows nothing.
        when (RegisterRules.ageStatus(d.dob)) {
            RegisterRules.AgeStatus.INTRASTATE_ONLY ->
                RegNote(T("18–20 yaş: yalnız eyalet içi sürüş · eyaletler arası (interstate) için FMCSA 21 yaş ister."), p.wn)
            RegisterRules.AgeStatus.TOO_YOUNG ->
                RegNote(T("Sürücü en az 18 yaşında olmalı"), p.dg)
            else -> {}
        }
        // Non-digits are stripped before storing, so pasted text like "12-34" becomes "1234". With
        // maxLen 4, the draft holds at most four digits.
        RegField(T("SSN son 4 hane"), d.ssnLast4, { v ->
            m.personal { it.copy(ssnLast4 = RegisterRules.digits(v)) }
        }, placeholder = "••••", keyboard = KeyboardType.NumberPassword,
            capitalization = KeyboardCapitalization.None, maxLen = 4,
            hint = T("Tam SSN uygulamada istenmez; İK ayrıca alır."))
    }

    RegSection(T("İLETİŞİM")) {
        RegField(T("Cep telefonu"), d.phone, { v -> m.personal { it.copy(phone = v) } },
            placeholder = "(201) 555-0142", keyboard = KeyboardType.Phone,
            capitalization = KeyboardCapitalization.None)
        RegField(T("E-posta"), d.email, { v -> m.personal { it.copy(email = v) } },
            placeholder = "ad@ornek.com", keyboard = KeyboardType.Email,
            capitalization = KeyboardCapitalization.None)
    }

    RegSection(T("ADRES")) {
        RegField(T("Sokak adresi"), d.address) { v -> m.personal { it.copy(address = v) } }
        RegField(T("Şehir"), d.city) { v -> m.personal { it.copy(city = v) } }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Equal weights split the row evenly between state and ZIP.
            RegMenuField(T("Eyalet"), RegisterRules.states, d.state, modifier = Modifier.weight(1f)) { v ->
                m.personal { it.copy(state = v) }
            }
            // A length of 10 fits the ZIP+4 form, e.g. "07105-1234".
            RegField("ZIP", d.zip, { v -> m.personal { it.copy(zip = v) } }, modifier = Modifier.weight(1f),
                placeholder = "07105", keyboard = KeyboardType.Number,
                capitalization = KeyboardCapitalization.None, maxLen = 10)
        }
    }

    RegSection(T("ACİL DURUM KİŞİSİ")) {
        RegField(T("Ad Soyad"), d.emergencyName) { v -> m.personal { it.copy(emergencyName = v) } }
        RegField(T("Telefon"), d.emergencyPhone, { v -> m.personal { it.copy(emergencyPhone = v) } },
            placeholder = "(201) 555-0199", keyboard = KeyboardType.Phone,
            capitalization = KeyboardCapitalization.None)
    }
}

@Composable
fun RegStepPosition(m: RegisterModel) {
    val p = localPalette.current
    val d = m.draft.position

    RegSection("SÜRÜCÜ ARANAN") {
        SegmentControl(listOf(T("Tam Zamanlı"), T("Yarı Zamanlı")),
            if (d.employment == "partTime") 1 else 0,
            { i -> m.position { it.copy(employment = if (i == 1) "partTime" else "fullTime") } })
        val ownerNote = "• Owner operator iseniz bu kirada yalnız taşıma güvenliği (cargo/BOL) izniniz üzerinsiz\n" +
            "o plakayla yük taşınamaz. İsterseniz bizim kiralık tekerlekleri de denetleriz."
        RegNote(T(ownerNote), p.ac, icon = "i")
    }

    RegSection("FMCSA'NIN SORDUĞU SORULAR") {
        // The number prefix is added outside T, so only the question text goes through
        // translation.
        RegMenuField("1 · " + T("Yüksüz aracını nereye park ediyorsun?"),
            RegisterRules.fmcsaParking, d.fmcsaParking,
            modifier = Modifier.padding(bottom = 14.dp)) { v ->
            m.position { it.copy(fmcsaParking = v) } }
        // With multi = true, several references can be picked, and v carries the whole selection.
        RegMenuField("2 · " + T("Son 12 ayda kimlerle çalıştın?"),
            RegisterRules.fmcsaRefs, d.fmcsaRefs, multi = true,
            modifier = Modifier.padding(bottom = 14.dp)) { v ->
            m.position { it.copy(fmcsaRefs = v) } }
        RegMenuField("3 · " + T("Aracına nerede bakıyorsun?"),
            RegisterRules.fmcsaService, d.fmcsaService,
            modifier = Modifier.padding(bottom = 14.dp)) { v ->
            m.position { it.copy(fmcsaService = v) } }
        RegField("4 · " + T("Güvenlik sicilin — hiç kaza/ihlal?"), d.fmcsaSafety,
            { v -> m.position { it.copy(fmcsaSafety = v) } }, placeholder = T("ör. yok / 1 hafif ceza..."))
    }
}
