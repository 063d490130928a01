/*
 * Compose screens for each step of a driver registration flow, plus the tiles, dialog and summary
 * rows those steps use. Every step reads the current `m.draft` and writes each edit back through a
 * `RegisterModel` helper (`update`, `personal`, `cdl`, `medical`, `compliance`, `vehicle`) with a
 * `copy` lambda, so no field keeps its own local state. The document step keeps picker state in
 * remembered variables: a chosen kind flows from the dialog, through a permission check in a
 * `LaunchedEffect`, to the camera or gallery launcher, and then into `m.storePhoto` or
 * `m.pickPhoto`. The sign step rebuilds a summary of the whole draft and pairs each row with
 * `m.stepFlags`, indexed 0 to 6 in step order.
 */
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
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.designsystem.SegmentControl
import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.RegisterRules
import java.util.Calendar
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.ProgressBarView
import com.zenriro.driver.designsystem.TintedButton
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.trUpper
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zenriro.driver.data.RegisterPhotos
import com.zenriro.driver.domain.RegDocKind
import java.io.File
import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import com.zenriro.driver.data.PhotoStore
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.size
import com.zenriro.driver.designsystem.Divider

@Composable
fun RegStepPersonal(app: DriverState, m: RegisterModel) {
    // `d` is only read for display; each writer below builds its change from the record that
    // `m.personal` passes into the lambda, not from this snapshot.
    val p = LocalPalette.current
    val d = m.draft.personal
    // Remembered with no key, so the year is read once when this step first composes and reused on
    // every recomposition after that.
    val thisYear = remember { Calendar.getInstance().get(Calendar.YEAR) }

    RegSection(T("DİL / LANGUAGE")) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(T("Uygulama dili"), Modifier.weight(1f), color = p.tx,
                style = archivo(14.0, 600))
            // Index 0 is shown only for `Lang.TR`; any other language selects index 1. The
            // callback maps the index back, applies the language to the app and stores its `code`
            // in the draft, so both stay in step.
            SegmentControl(listOf("Türkçe", "English"),
                if (app.lang == Lang.TR) 0 else 1,
                { i -> val l = if (i == 0) Lang.TR else Lang.EN
                    app.applyLang(l); m.update { it.copy(lang = l.code) } })
        }
    }

    RegSection(T("KİMLİK")) {
        RegField(T("Ad"), d.firstName, { v -> m.personal { it.copy(firstName = v) } })
        RegField(T("Soyad"), d.lastName, { v -> m.personal { it.copy(lastName = v) } })
        // Birth years offered: from 16 back to 90 years before the current year
        RegDateField(T("Doğum tarihi"), d.dob, { ms -> m.personal { it.copy(dob = ms) } },
            years = (thisYear - 16) downTo (thisYear - 90))
        // Only two statuses produce a note: `INTRASTATE_ONLY` in the warning colour and
        // `TOO_YOUNG` in the danger colour. Every other status shows nothing.
        when (RegisterRules.ageStatus(d.dob)) {
            RegisterRules.AgeStatus.INTRASTATE_ONLY ->
                RegNote(T("18–20 yaş: yalnız eyalet içi sürüş · eyaletler arası (interstate) için FMCSA 21 yaş ister."), p.wn)
            RegisterRules.AgeStatus.TOO_YOUNG ->
                RegNote(T("Sürücü en az 18 yaşında olmalı"), p.dg)
            else -> {}
        }
        // Non-digits are stripped before storing, so pasted text like "12-34" becomes "1234". With
        // maxLength 4, the draft holds at most four digits.
        RegField(T("SSN son 4 hane"), d.ssnLast4, { v ->
            m.personal { it.copy(ssnLast4 = RegisterRules.digits(v)) }
        }, placeholder = "••••", keyboard = KeyboardType.NumberPassword,
            capitalization = KeyboardCapitalization.None, maxLength = 4,
            note = T("Tam SSN uygulamada istenmez; İK ayrıca alır."))
    }

    RegSection(T("İLETİŞİM")) {
        // Phone text is stored as typed. Unlike the SSN field it is not passed through
        // `RegisterRules.digits`, so the formatting characters the user types are kept.
        RegField(T("Cep telefonu"), d.phone, { v -> m.personal { it.copy(phone = v) } },
            placeholder = "(201) 555-0142", keyboard = KeyboardType.Phone,
            capitalization = KeyboardCapitalization.None)
        RegField(T("E-posta"), d.email, { v -> m.personal { it.copy(email = v) } },
            placeholder = "ad@ornek.com", keyboard = KeyboardType.Email,
            capitalization = KeyboardCapitalization.None)
    }

    RegSection(T("ADRES")) {
        RegField(T("Sokak adresi"), d.address, { v -> m.personal { it.copy(address = v) } })
        RegField(T("Şehir"), d.city, { v -> m.personal { it.copy(city = v) } })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both fields carry `weight(1f)`, so the state menu and ZIP split the row into equal
            // halves.
            RegMenuField(T("Eyalet"), RegisterRules.states, d.state, modifier = Modifier.weight(1f)) { v ->
                m.personal { it.copy(state = v) }
            }
            // ZIP is not digit-stripped, and `maxLength` 10 leaves room for a hyphenated
            // nine-digit ZIP (5 + 1 + 4 characters).
            RegField("ZIP", d.zip, { v -> m.personal { it.copy(zip = v) } }, modifier = Modifier.weight(1f),
                placeholder = "07105", keyboard = KeyboardType.Number,
                capitalization = KeyboardCapitalization.None, maxLength = 10)
        }
    }

    RegSection(T("ACİL DURUM KİŞİSİ")) {
        RegField(T("Ad Soyad"), d.emergencyName, { v -> m.personal { it.copy(emergencyName = v) } })
        RegField(T("Telefon"), d.emergencyPhone, { v -> m.personal { it.copy(emergencyPhone = v) } },
            placeholder = "(201) 555-0199", keyboard = KeyboardType.Phone,
            capitalization = KeyboardCapitalization.None)
    }
}

// CDL registration step: licence number, class, dates, experience,
// endorsements, restrictions and the additional cards.
@Composable
fun RegStepCDL(m: RegisterModel) {
    val cdl = m.draft.cdl
    val thisYear = remember { Calendar.getInstance().get(Calendar.YEAR) }

    RegSection(T("BELGE")) {
        RegField(T("CDL numarası"), cdl.number, { v -> m.cdl { it.copy(number = v) } }, capitalization = KeyboardCapitalization.Characters)
        RegMenuField(T("Veren eyalet"), RegisterRules.states, cdl.state, onSelect = { v -> m.cdl { it.copy(state = v) } })
        Column {
            RegLabel(T("Sınıf"))
            Spacer(Modifier.height(6.dp))
            // Labels, the selected index and the stored value all come from `cdlClasses` by
            // position. `indexOf` yields -1 when the stored class is not in that list.
            SegmentControl(
                options = RegisterRules.cdlClasses.map { "${T("Sınıf")} $it" },
                selected = RegisterRules.cdlClasses.indexOf(cdl.cdlClass),
                onSelect = { i -> m.cdl { it.copy(cdlClass = RegisterRules.cdlClasses[i]) } }
            )
        }
        // If the current year is Y, issue years run from Y back to Y−60, which is 61 choices.
        RegDateField(T("Veriliş tarihi"), cdl.issued, { v -> m.cdl { it.copy(issued = v) } },
            years = thisYear downTo thisYear - 60)
        // Expiry years run from Y+20 down to Y, which is 21 choices, so no year before the current
        // one can be picked.
        RegDateField(T("Geçerlilik (son) tarihi"), cdl.expires, { v -> m.cdl { it.copy(expires = v) } },
            years = thisYear + 20 downTo thisYear)
        // Experience is limited to the range 0..60 passed to the counter.
        RegCounter(T("CDL deneyimi (yıl)"), cdl.yearsExperience, 0..60) { v -> m.cdl { it.copy(yearsExperience = v) } }
    }

    RegSection(T("UZMANLIKLAR (ENDORSEMENTS)")) {
        RegChips(RegisterRules.endorsements, cdl.endorsements) { code ->
            m.cdl {
                // Tapping a chip toggles its code: it is removed if present, otherwise added.
                // Because it is added only when absent, the same code is never stored twice.
                it.copy(endorsements = if (code in it.endorsements) it.endorsements - code else it.endorsements + code)
            }
        }
        // Capitalisation here is only a keyboard hint. Unlike VIN or plate, the value is not
        // uppercased when stored.
        RegField(T("Kısıtlamalar (isteğe bağlı)"), cdl.restrictions, { v -> m.cdl { it.copy(restrictions = v) } },
            placeholder = T("örn. L · hava freni yok"), capitalization = KeyboardCapitalization.Characters)
    }

    RegSection(T("EK KARTLAR")) {
        RegToggleRow(T("DOT sağlık kartı var"), T("Geçerli Medical Examiner's Certificate taşıyorum."),
            cdl.medicalCard, onChange = { v -> m.cdl { it.copy(medicalCard = v) } })
        RegToggleRow(T("TWIC kartı"), T("Liman ve terminal erişimi için TSA kartı."),
            cdl.twic, divider = cdl.twic, { v -> m.cdl { it.copy(twic = v) } })
        // The date field is hidden when TWIC is off, but nothing clears `twicExpires`. The summary
        // prints the TWIC date only while `twic` is true.
        if (cdl.twic) {
            RegDateField(T("TWIC geçerlilik tarihi"), cdl.twicExpires, { v -> m.cdl { it.copy(twicExpires = v) } },
                years = thisYear + 20 downTo thisYear)
        }
    }
}

// ───────────────────────── Medical certificate ─────────────────────────

@Composable
fun RegStepMedical(m: RegisterModel) {
    val med = m.draft.medical
    val thisYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    RegSection(T("MEDICAL EXAMINER'S CERTIFICATE")) {
        // Medical expiry years run from Y+5 down to Y, which is six choices.
        RegDateField(
            T("Belge geçerlilik tarihi"), med.expires,
            { millis -> m.medical { it.copy(expires = millis) } },
            years = (thisYear + 5) downTo thisYear,
            note = T("Genelde 2 yıl; kan basıncı vb. nedenle 1 yıl veya 3 ay olabilir.")
        )
        RegField(T("Muayene eden hekim"), med.examiner,
            { v -> m.medical { it.copy(examiner = v) } })
        // Non-digits are removed before storing, so pasting "123-456-7890" keeps "1234567890".
        RegField(T("National Registry no"), med.registryNo,
            { v -> m.medical { it.copy(registryNo = RegisterRules.digits(v)) } },
            placeholder = "1234567890", keyboard = KeyboardType.Number,
            capitalization = KeyboardCapitalization.None, maxLength = 12,
            note = T("Belgenin üstündeki 10 haneli National Registry of Certified Medical Examiners numarası."))
        RegToggleRow(
            T("Gözlük / lens şartı"), T("Belgede 'corrective lenses' kısıtı işaretli."),
            med.correctiveLenses,
            onChange = { v -> m.medical { it.copy(correctiveLenses = v) } }
        )
        RegField(T("Diğer kısıt / not (isteğe bağlı)"), med.notes,
            { v -> m.medical { it.copy(notes = v) } },
            capitalization = KeyboardCapitalization.Sentences)
    }
    // This note is outside the section card, so it renders under it as a free-standing line.
    RegNote(T("Belge fotoğrafı 7. adımda istenir. Süresi dolmuş belge ile başvuru kabul edilmez."))
}

// Compliance step of the registration flow: the consents section and the
// three-year record declaration (accidents, violations, DUI, suspension).

@Composable
fun RegStepCompliance(m: RegisterModel) {
    val p = LocalPalette.current
    val c = m.draft.compliance
    RegSection(T("YETKİLENDİRMELER · FMCSA")) {
        RegToggleRow(
            T("MVR yetkisi"),
            T("Eyalet sürücü sicilinizin (Motor Vehicle Record) taşıyıcı tarafından çekilmesine izin veriyorsunuz."),
            c.mvr, onChange = { value -> m.compliance { it.copy(mvr = value) } },
        )
        RegToggleRow(
            T("PSP onayı"),
            T("Pre-Employment Screening Program: 5 yıllık kaza ve 3 yıllık denetim geçmişinizin FMCSA'dan alınması."),
            c.psp, onChange = { value -> m.compliance { it.copy(psp = value) } },
        )
        RegToggleRow(
            T("Clearinghouse sınırlı sorgu"),
            T("FMCSA Uyuşturucu ve Alkol Clearinghouse kaydınızın sorgulanmasına onay (49 CFR 382.701)."),
            c.clearinghouse, onChange = { value -> m.compliance { it.copy(clearinghouse = value) } },
        )
        RegToggleRow(
            T("İşe giriş uyuşturucu testi"),
            T("DOT işe giriş uyuşturucu testine (49 CFR 382.301) girmeyi kabul ediyorsunuz."),
            c.drugTest, onChange = { value -> m.compliance { it.copy(drugTest = value) } },
        )
        RegToggleRow(
            T("Geçmiş taraması (FCRA)"),
            T("Sabıka ve geçmiş kontrolü için Fair Credit Reporting Act kapsamında yetki veriyorsunuz."),
            c.background, divider = false,
            onChange = { value -> m.compliance { it.copy(background = value) } },
        )
        // The warning stays visible while `RegisterRules.consentsOK` rejects the current
        // compliance record, and it updates as each toggle changes.
        if (!RegisterRules.consentsOK(c)) {
            RegNote(T("Devam için tüm onaylar açık olmalı"), p.wn)
        }
    }
    RegSection(T("BEYAN · SON 3 YIL")) {
        // These counters pass no range, unlike the CDL experience counter, so their limits come
        // from `RegCounter`'s defaults.
        RegCounter(T("Kaza sayısı"), c.accidents3y) { value -> m.compliance { it.copy(accidents3y = value) } }
        RegCounter(T("Trafik cezası (moving violation)"), c.violations3y) { value -> m.compliance { it.copy(violations3y = value) } }
        RegToggleRow(
            T("DUI / DWI"),
            T("Alkol veya madde etkisinde sürüş cezası aldınız mı?"),
            c.dui, onChange = { value -> m.compliance { it.copy(dui = value) } },
        )
        val suspended = c.suspended
        // divider gets the current value, so it follows the toggle as it flips. The FCRA row always
        // passes false.
        RegToggleRow(
            T("Ehliyet askısı"),
            T("Ehliyetiniz askıya alındı veya iptal edildi mi?"),
            suspended, divider = suspended,
            onChange = { value -> m.compliance { it.copy(suspended = value) } },
        )
        // The explanation field appears only while `suspended` is true. Turning the toggle off
        // hides it but leaves `suspensionNote` in the draft.
        if (c.suspended) {
            RegField(
                T("Açıklama"), c.suspensionNote,
                onValue = { v -> m.compliance { it.copy(suspensionNote = v) } },
                placeholder = T("yıl · süre · neden"),
                capitalization = KeyboardCapitalization.Sentences,
            )
        }
    }
}

// ── EMPLOYMENT HISTORY ───────────────────────────────────────────────────────
@Composable
fun RegStepEmployment(m: RegisterModel) {
    val p = LocalPalette.current
    // Coverage comes from `RegisterRules.employmentMonths`. The sign-step summary uses the same
    // call, so both screens report the same month count.
    val months = RegisterRules.employmentMonths(m.draft.employment)
    // 36 months of covered employment are required.
    val ok = months >= 36

    // Coverage summary card.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(M.rCard))
            .background(p.surf)
            .border(1.dp, p.w17, RoundedCornerShape(M.rCard))
            .padding(M.cardPad),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The count turns the accent colour at 36 months or more and stays in the warning
            // colour below that.
            Text(months.toString(), color = if (ok) p.ac else p.wn, style = mono(34.0, 700, -0.03))
            Spacer(Modifier.width(8.dp))
            Text(
                "/ 36 " + T("ay kapsandı"),
                Modifier.padding(bottom = 4.dp),
                color = p.tx4,
                style = archivo(14.0, 600),
            )
        }
        // The bar fraction is months over 36. For example, 30 months gives 30/36 ≈ 0.83 of the bar
        // in the warning colour.
        ProgressBarView(months.toFloat() / 36, color = if (ok) p.ac else p.wn, height = 8.dp)
        RegNote(T("FMCSA 49 CFR 391.21: son 3 yılın tüm işverenleri (DOT'a tabi işler için 10 yıl istenebilir). Boşluklar için açıklama yazın."))
    }

    // One section per employer.
    m.draft.employment.forEachIndexed { i, employer ->
        RegSection("${i + 1}. " + T("İŞVEREN")) {
            // Each writer matches the employer by reference (`===`), not by equality, so two
            // entries with identical fields are still edited separately. The edited copy replaces
            // that entry in place and keeps list order.
            RegField(T("İşveren"), employer.employer, { v ->
                m.update { d -> d.copy(employment = d.employment.map { e -> if (e === employer) e.copy(employer = v) else e }) }
            })
            RegField(
                T("Telefon"), employer.phone, { v ->
                    m.update { d -> d.copy(employment = d.employment.map { e -> if (e === employer) e.copy(phone = v) else e }) }
                },
                keyboard = KeyboardType.Phone, capitalization = KeyboardCapitalization.None,
            )
            RegMonthField(T("Başlangıç"), employer.from) { v ->
                m.update { d -> d.copy(employment = d.employment.map { e -> if (e === employer) e.copy(from = v) else e }) }
            }
            RegMonthField(T("Bitiş"), employer.to, true) { v ->
                m.update { d -> d.copy(employment = d.employment.map { e -> if (e === employer) e.copy(to = v) else e }) }
            }
            RegField(
                T("Görev"), employer.position, { v ->
                    m.update { d -> d.copy(employment = d.employment.map { e -> if (e === employer) e.copy(position = v) else e }) }
                },
                placeholder = T("örn. OTR sürücü"),
            )
            RegField(
                T("Ayrılma nedeni"), employer.reason, { v ->
                    m.update { d -> d.copy(employment = d.employment.map { e -> if (e === employer) e.copy(reason = v) else e }) }
                },
                capitalization = KeyboardCapitalization.Sentences,
            )
            RegToggleRow(
                T("DOT uyuşturucu/alkol testine tabi işti"),
                T("49 CFR 40 kapsamında ticari sürüş görevi (Part 40 / 382)."),
                employer.dotRegulated,
                false,
            ) { v ->
                m.update { d -> d.copy(employment = d.employment.map { e -> if (e === employer) e.copy(dotRegulated = v) else e }) }
            }
            // Deletion also matches by reference, so only this entry is removed even if another
            // has equal contents.
            TintedButton(T("Bu işvereni sil"), p.dg, 46.dp, Modifier.fillMaxWidth()) {
                m.update { d -> d.copy(employment = d.employment.filterNot { e -> e === employer }) }
            }
        }
    }

    // A new employer ends where the last one listed began.
    TintedButton(T("İşveren ekle"), p.ac, 52.dp, Modifier.fillMaxWidth()) {
        // The new entry is appended at the end, after the employers already listed.
        m.update { d ->
            val last = d.employment.lastOrNull()
            // If the last employer has a non-empty `from`, that same string becomes the new
            // employer's `to`, so the new period ends where the later one began. With no
            // employers, or an empty `from`, `to` stays empty.
            val next = RegisterDraft.Employer(to = if (last != null && last.from.isNotEmpty()) last.from else "")
            d.copy(employment = d.employment + next)
        }
    }

    // Gap explanation is only asked for while coverage is short.
    if (!ok) {
        // The gap field is shown only while coverage is under 36 months. Its text remains in
        // `employmentGapNote` after coverage reaches 36.
        RegSection(T("BOŞLUK AÇIKLAMASI")) {
            RegField(
                T("Kapsanmayan aylar için açıklama"),
                m.draft.employmentGapNote,
                { v -> m.update { it.copy(employmentGapNote = v) } },
                placeholder = T("örn. 2025 Mar–Ağu · askerlik"),
                capitalization = KeyboardCapitalization.Sentences,
                note = T("36 aydan az kapsama varsa bu alan zorunludur."),
            )
        }
    }
}

// Vehicle step of the registration flow: vehicle details, and for owner-operators
// the authority documents plus insurance and inspection dates.

@Composable
fun RegStepVehicle(m: RegisterModel) {
    val palette = LocalPalette.current
    val vehicle = m.draft.vehicle
    val nowYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    RegSection(T("ARAÇ")) {
        RegToggleRow(T("Kendi aracım (owner-operator)"), T("Kapalıysa şirket aracı: yalnız araç numarası girilir."),
            vehicle.ownerOperator, false, remember(m) { { v: Boolean -> m.vehicle { it.copy(ownerOperator = v) } } })
        // Only digits are kept, and at most four, so the unit number fits the access-code pattern
        // given in the note.
        RegField(T("Araç (unit) numarası"), vehicle.unit, remember(m) { { v: String -> m.vehicle { it.copy(unit = RegisterRules.digits(v)) } } },
            placeholder = "4402", keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None, maxLength = 4,
            note = T("4 hane · erişim kodunuz OL-DRV-#### olur. Boş bırakılabilir; sevkiyat atar."))
        // The access-code row appears only when `RegisterRules.accessCode` returns a non-null code
        // for the current unit.
        RegisterRules.accessCode(vehicle.unit)?.let { code ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(T("ERİŞİM KODU").trUpper(), style = Ty.crumb(11.0), color = palette.tx5)
                Spacer(Modifier.width(8.dp))
                Text(code, style = mono(14.0, 600), color = palette.ac)
            }
        }
        // Owner-operator fields appear only when the toggle is on. Switching it off hides them but
        // does not clear their values in the draft.
        if (vehicle.ownerOperator) {
            // The keyboard capitalisation is only a hint, so the value is also uppercased when
            // stored. That way pasted lowercase text still ends up in capitals.
            RegField("VIN", vehicle.vin, remember(m) { { v: String -> m.vehicle { it.copy(vin = v.uppercase()) } } },
                placeholder = T("17 karakter"), capitalization = KeyboardCapitalization.Characters, maxLength = 17)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                RegField(T("Plaka"), vehicle.plate, remember(m) { { v: String -> m.vehicle { it.copy(plate = v.uppercase()) } } },
                    modifier = Modifier.weight(1f), capitalization = KeyboardCapitalization.Characters)
                RegMenuField(T("Eyalet"), RegisterRules.states, vehicle.plateState, Modifier.weight(1f),
                    onSelect = remember(m) { { v: String -> m.vehicle { it.copy(plateState = v) } } })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The year keeps only digits and at most four of them. The make field gets weight
                // 1.4, so it is wider than the year.
                RegField(T("Yıl"), vehicle.year, remember(m) { { v: String -> m.vehicle { it.copy(year = RegisterRules.digits(v)) } } },
                    placeholder = "2021", keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None,
                    maxLength = 4, modifier = Modifier.weight(1f))
                RegField(T("Marka"), vehicle.make, remember(m) { { v: String -> m.vehicle { it.copy(make = v) } } },
                    placeholder = "Freightliner", modifier = Modifier.weight(1.4f))
            }
            RegField(T("Model"), vehicle.model, remember(m) { { v: String -> m.vehicle { it.copy(model = v) } } },
                placeholder = "Cascadia")
        }
    }
    if (vehicle.ownerOperator) {
        RegSection(T("YETKİ BELGELERİ")) {
            RegField(T("USDOT numarası"), vehicle.usdot, remember(m) { { v: String -> m.vehicle { it.copy(usdot = RegisterRules.digits(v)) } } },
                keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None)
            RegField(T("MC numarası (isteğe bağlı)"), vehicle.mc, remember(m) { { v: String -> m.vehicle { it.copy(mc = RegisterRules.digits(v)) } } },
                keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None,
                note = T("Taşıyıcıya kiralı (leased) çalışıyorsanız boş bırakın."))
            RegToggleRow(T("IFTA kaydı var"), T("International Fuel Tax Agreement çıkartması."),
                vehicle.ifta, false, remember(m) { { v: Boolean -> m.vehicle { it.copy(ifta = v) } } })
        }
        RegSection(T("SİGORTA VE MUAYENE")) {
            RegField(T("Sigorta şirketi"), vehicle.insurer, remember(m) { { v: String -> m.vehicle { it.copy(insurer = v) } } })
            RegField(T("Poliçe numarası"), vehicle.policyNo, remember(m) { { v: String -> m.vehicle { it.copy(policyNo = v.uppercase()) } } },
                capitalization = KeyboardCapitalization.Characters)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Coverage amounts keep only digits, so a pasted "1,000,000" is stored as
                // "1000000".
                RegField(T("Sorumluluk teminatı ($)"), vehicle.liability,
                    remember(m) { { v: String -> m.vehicle { it.copy(liability = RegisterRules.digits(v)) } } },
                    placeholder = "1000000", keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None,
                    modifier = Modifier.weight(1f))
                RegField(T("Kargo teminatı ($)"), vehicle.cargo,
                    remember(m) { { v: String -> m.vehicle { it.copy(cargo = RegisterRules.digits(v)) } } },
                    placeholder = "100000", keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None,
                    modifier = Modifier.weight(1f))
            }
            RegDateField(T("Sigorta bitiş tarihi"), vehicle.insuranceExpires,
                remember(m) { { v: Long? -> m.vehicle { it.copy(insuranceExpires = v) } } },
                years = (nowYear + 5) downTo nowYear)
            RegDateField(T("Yıllık DOT muayenesi bitiş"), vehicle.inspectionExpires,
                remember(m) { { v: Long? -> m.vehicle { it.copy(inspectionExpires = v) } } },
                years = (nowYear + 5) downTo nowYear)
        }
    } else {
        // Company drivers see this note instead of the authority and insurance sections.
        RegNote(T("Şirket sürücüsü: sigorta, ruhsat ve muayene belgeleri taşıyıcıda; bu adımda başka alan yok."))
    }
}

// Documents step: lists the document tiles, launches the camera and gallery
// pickers and shows the choice dialog for a tapped document.
@Composable
fun RegStepDocs(m: RegisterModel) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // The list of required documents depends on the draft (`RegisterRules.docKinds`), so it can
    // change as earlier steps change.
    val kinds = RegisterRules.docKinds(m.draft)
    // A document counts as uploaded when the draft's `docs` map has a non-empty entry under the
    // kind's `wire` key.
    val uploaded = kinds.count { !m.draft.docs[it.wire].isNullOrEmpty() }
    // `selectedDoc` drives the choice dialog. `pendingFile` and `pendingKind` carry the capture
    // target across a launcher round trip. `cameraRequestKind` starts the permission-and-camera
    // sequence, and the counter re-triggers it after a grant.
    var selectedDoc by remember { mutableStateOf<RegDocKind?>(null) }
    var pendingFile by remember { mutableStateOf<File?>(null) }
    var pendingKind by remember { mutableStateOf<RegDocKind?>(null) }
    var cameraRequestKind by remember { mutableStateOf<RegDocKind?>(null) }
    var permissionRequestCount by remember { mutableIntStateOf(0) }

    // On success the photo is stored under the pending kind. A cancelled or failed capture sets
    // `photoError`. Both pending values are cleared either way, so a later result cannot reuse
    // them.
    val launchCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingFile
        val kind = pendingKind
        if (saved && file != null && kind != null) m.storePhoto(kind, file)
        if (!saved && kind != null) m.photoError = true
        pendingFile = null
        pendingKind = null
    }
    // The gallery uses the same `pendingKind` slot as the camera. A null URI means the user backed
    // out, which stores nothing and sets no error.
    val pickDoc = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val kind = pendingKind
        if (uri != null && kind != null) m.pickPhoto(kind, uri)
        pendingKind = null
    }
    // On a grant, incrementing the counter changes an effect key so the effect below runs again
    // and finds the permission held. On a denial, clearing the request kind ends the sequence.
    val requestCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            permissionRequestCount++
        } else {
            cameraRequestKind = null
        }
    }

    // Re-runs after a granted permission request, since the counter key changes.
    LaunchedEffect(cameraRequestKind, permissionRequestCount) {
        val kind = cameraRequestKind ?: return@LaunchedEffect
        // Without the permission, the effect only asks for it. The camera opens on a later run of
        // the effect, after the grant bumps the counter.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCamera.launch(Manifest.permission.CAMERA)
        } else {
            // The request is cleared before launching, so the next run of the effect (now keyed on
            // null) returns at once and does not open the camera again.
            cameraRequestKind = null
            val file = RegisterPhotos.tempFile(context, kind)
            pendingFile = file
            pendingKind = kind
            // The file is shared through a `FileProvider` whose authority is the package name plus
            // ".photos". If that lookup throws, the error flag is set and the camera is not
            // opened.
            val uri = runCatching { FileProvider.getUriForFile(context, "${context.packageName}.photos", file) }.getOrNull()
            if (uri == null) m.photoError = true else launchCamera.launch(uri)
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

    // Tiles are laid out two per row. For example, five kinds give rows of 2, 2 and 1.
    kinds.chunked(2).forEach { pair ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            pair.forEach { kind ->
                val ref = m.draft.docs[kind.wire].orEmpty()
                DocTile(context, kind, ref, Modifier.weight(1f)) { selectedDoc = kind }
            }
            // A lone tile in the last row is paired with an equal-weight spacer, so it keeps half
            // the width instead of stretching.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }

    // `photoError` is reset each time the user picks camera or gallery in the dialog, so this note
    // reflects only the latest attempt.
    if (m.photoError) RegNote(T("Fotoğraf kaydedilemedi · tekrar deneyin."), p.dg)
    RegNote(
        T("Belgeyi düz bir zeminde, tüm köşeler çerçevede ve yansımasız çekin. Vesikalık: yüz açık, şapka ve gözlük yok."),
    )

    selectedDoc?.let { kind ->
        val ref = m.draft.docs[kind.wire]
        val hasDoc = !ref.isNullOrEmpty()
        // The options always include camera and gallery. Delete is appended only when a photo
        // exists, giving two or three options.
        RegChoiceDialog(
            T(kind.title),
            listOf(
                T(if (hasDoc) "Yeniden çek · kamera" else "Kamera") to {
                    m.photoError = false
                    cameraRequestKind = kind
                },
                T("Galeriden seç") to {
                    m.photoError = false
                    pendingKind = kind
                    pickDoc.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
            ) + if (hasDoc) listOf(T("Fotoğrafı sil") to {
                m.removeDoc(kind)
            }) else emptyList(),
        ) { selectedDoc = null }
    }
}

@Composable
private fun DocTile(context: Context, kind: RegDocKind, name: String, modifier: Modifier, onTap: () -> Unit) {
    val p = LocalPalette.current
    // A tile counts as filled only when the name is non-empty and `PhotoStore` reports the file
    // exists, so a stale name with no file shows as empty.
    val has = name.isNotEmpty() && PhotoStore.exists(context, name)
    // Memoise the decoded thumbnail per asset name so we don't
    // re-decode on every recomposition. Decoded with
    // BitmapFactory + a small inSampleSize so the bitmap stays
    // light.
    val bitmap = remember(name) {
        // An empty name gives no thumbnail. Any decode failure or null bitmap also gives null, and
        // the tile then shows only its text.
        if (name.isEmpty()) null
        else runCatching {
            val opts = BitmapFactory.Options().apply { inSampleSize = 6 }
            val bmp = BitmapFactory.decodeFile(PhotoStore.file(context, name).path, opts)
            bmp?.asImageBitmap()
        }.getOrNull()
    }
    // Filled tiles get an accent-tinted background and border. Empty ones use the surface colour
    // and a neutral border.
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
            // The thumbnail fills the tile at 35% opacity beneath the text column, cropped to the
            // tile's shape.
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
            // Filled tiles show the stored file size from `RegisterPhotos.sizeText`. Empty tiles
            // say whether the document is optional.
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

/* Dialog listing labelled choices; picking one closes the dialog and then runs its action. */
@Composable
fun RegChoiceDialog(title: String, options: List<Pair<String, () -> Unit>>, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    // Tapping outside the dialog or pressing back calls `onDismiss` without running any action.
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(M.rCardBig)).background(p.surf)
            .border(1.dp, p.w17, RoundedCornerShape(M.rCardBig)).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = p.tx, style = Ty.cardTitleBig(17.0))
            // Each option first calls `onDismiss` and then its action. In the document step,
            // dismiss clears `selectedDoc` before the action sets camera or gallery state.
            options.forEach { (label, action) ->
                Box(Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(M.rPrimary))
                    .background(p.surf3).clickable { onDismiss(); action() },
                    contentAlignment = Alignment.Center) {
                    Text(label, color = p.tx2, style = archivo(14.0, 600))
                }
            }
            // The cancel row only dismisses and runs no action.
            Box(Modifier.fillMaxWidth().height(46.dp).clickable { onDismiss() }, contentAlignment = Alignment.Center) {
                Text(T("Vazgeç"), color = p.tx5, style = archivo(13.5, 600))
            }
        }
    }
}

// MARK: - SIGN + SUMMARY

@Composable
internal fun RegStepSign(m: RegisterModel) {
    val p = LocalPalette.current
    val d = m.draft

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard))
            .background(p.surf).border(1.dp, p.w17, RoundedCornerShape(M.rCard)),
    ) {
        // Trimming keeps the value empty, rather than a single space, when both names are blank.
        SummaryRow(T("Ad Soyad"), "${d.personal.firstName} ${d.personal.lastName}".trim(), m.stepFlags[0])
        // Rows 0–2 take their check flag from steps 1–3. Each row shows the raw draft values,
        // including empty ones.
        SummaryRow(T("Doğum · telefon"), "${RegFmt.date(d.personal.dob)} · ${d.personal.phone}", m.stepFlags[0])
        SummaryRow(T("Adres"), "${d.personal.city}, ${d.personal.state} ${d.personal.zip}", m.stepFlags[0])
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
                T("Şirket aracı") + if (d.vehicle.unit.isEmpty()) "" else " · #${d.vehicle.unit}"
            },
            m.stepFlags[5],
        )
        // Documents compare `capturedDocs` against `docKinds`. This last row passes `false` so no
        // divider is drawn below it.
        SummaryRow(
            T("Belgeler"),
            "${RegisterRules.capturedDocs(d).size} / ${RegisterRules.docKinds(d).size}",
            m.stepFlags[6],
            false,
        )
    }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard))
            .background(p.surf).border(1.dp, p.w17, RoundedCornerShape(M.rCard))
            .padding(M.cardPad),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(T("BEYAN VE YETKİLENDİRME").trUpper(), color = p.tx4, style = Ty.crumb(11.0))
        Text(
            T(
                "Bu başvuruda verdiğim bilgilerin doğru ve eksiksiz olduğunu beyan ederim. " +
                    "Taşıyıcının 49 CFR 391 uyarınca önceki işverenlerimden, eyalet sürücü " +
                    "sicillerinden, FMCSA Clearinghouse ve PSP'den bilgi almasına; işe giriş " +
                    "uyuşturucu testi ve geçmiş taraması yapılmasına yetki veriyorum. Yanlış " +
                    "veya eksik beyanın işe alım sürecini sona erdirebileceğini biliyorum.",
            ),
            color = p.tx2, style = archivo(12.5, 400, 0.0, 19.0),
        )
        // The label has no subtitle (`null`) and no divider. The toggle writes `agreed` directly
        // into the draft.
        RegToggleRow(T("Okudum, kabul ediyorum"), null, d.agreed, false) { m.update { x -> x.copy(agreed = it) } }
    }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard))
            .background(p.surf).border(1.dp, p.w17, RoundedCornerShape(M.rCard)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The signature is kept as a list in the draft. Each change from the pad replaces the
        // whole list.
        SignaturePad(d.signature) { s -> m.update { x -> x.copy(signature = s) } }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The date beside "signature taken" comes from the clock at the time this text
            // composes.
            Text(
                if (d.signature.isEmpty()) {
                    T("Parmakla imzalayın")
                } else {
                    "${T("İmza alındı")} · ${RegFmt.date(System.currentTimeMillis())}"
                },
                modifier = Modifier.weight(1f), color = p.tx4, maxLines = 1, style = archivo(12.0, 500),
            )
            // Clear appears only while a signature exists. It resets the signature to an empty
            // list, which brings back the prompt text.
            if (d.signature.isNotEmpty()) {
                Text(
                    T("Temizle"),
                    modifier = Modifier.clip(RoundedCornerShape(M.rSmallBtn))
                        .clickable { m.update { x -> x.copy(signature = emptyList()) } }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = p.ac, style = archivo(13.0, 600),
                )
            }
        }
    }

    RegNote(
        T("Gönderimden sonra başvuru durumunu giriş ekranındaki \"Başvuru durumu\" düğmesinden izleyebilirsiniz."),
    )
}

// One key/value line of the summary: check dot, key, right-aligned value, optional divider.
@Composable
private fun SummaryRow(key: String, value: String, ok: Boolean, divider: Boolean = true) {
  val p = LocalPalette.current
  Column(Modifier.fillMaxWidth()) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically) {
      // The dot uses the warning colour as its ok colour, and the key text dims when the step flag
      // is false.
      CheckDot(ok, okColor = p.wn)
      Spacer(Modifier.width(12.dp))
      Text(key, style = archivo(13.0, 600), color = if (ok) p.tx else p.tx4, maxLines = 1)
      // The weighted spacer pushes the value to the right edge. The fixed 8 dp spacer keeps a
      // minimum gap after the key.
      Spacer(Modifier.weight(1f))
      Spacer(Modifier.width(8.dp))
      // With weight 2 and `fill = false`, the value may take up to two thirds of the space left
      // after the dot and key, but it is only as wide as its text. Long values wrap to two lines
      // and then end with an ellipsis.
      Text(value,
        style = mono(11.5, 500),
        color = p.tx4,
        textAlign = TextAlign.End,
        modifier = Modifier.weight(2f, fill = false),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis)
    }
    // The divider is drawn by default. Callers pass `false` for the last row.
    if (divider) Divider()
  }
}
