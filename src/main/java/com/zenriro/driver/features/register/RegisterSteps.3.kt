package com.zenriro.driver.features.register

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import com.zenriro.driver.app.T
import com.zenriro.driver.domain.RegisterRules
import java.util.Calendar

// ───────────────────────── Medical certificate ─────────────────────────

@Composable
fun RegStepMedical(m: RegisterModel) {
    val med = m.draft.medical
    // Read once and kept across recompositions, so the picker range stays fixed while this step is
    // shown.
    val thisYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    RegSection(T("MEDICAL EXAMINER'S CERTIFICATE")) {
        // The range runs newest first over six years: if the current year is Y, it offers Y+5 down
        // to Y, and earlier years cannot be picked.
        RegDateField(
            T("Belge geçerlilik tarihi"), med.expires,
            { millis -> m.medical { it.copy(expires = millis) } },
            yearRange = (thisYear + 5) downTo thisYear,
            hint = T("Genelde 2 yıl; kan basıncı vb. nedenle 1 yıl veya 3 ay olabilir.")
        )
        RegField(T("Muayene eden hekim"), med.examiner,
            { v -> m.medical { it.copy(examiner = v) } })
        // Every edit passes through RegisterRules.digits before it is stored in the draft.
        RegField(T("National Registry no"), med.registryNo,
            { v -> m.medical { it.copy(registryNo = RegisterRules.digits(v)) } },
            placeholder = "1234567890", keyboard = KeyboardType.Number,
            capitalization = KeyboardCapitalization.None, maxLength = 12,
            hint = T("Belgenin üstündeki 10 haneli National Registry of Certified Medical Examiners numarası."))
        RegToggleRow(
            T("Gözlük / lens şartı"), T("Belgede 'corrective lenses' kısıtı işaretli."),
            med.correctiveLenses,
            onChange = { v -> m.medical { it.copy(correctiveLenses = v) } }
        )
        RegField(T("Diğer kısıt / not (isteğe bağlı)"), med.notes,
            { v -> m.medical { it.copy(notes = v) } },
            capitalization = KeyboardCapitalization.Sentences)
    }
    RegNote(T("Belge fotoğrafı 7. adımda istenir. Süresi dolmuş belge ile başvuru kabul edilmez."))
}
