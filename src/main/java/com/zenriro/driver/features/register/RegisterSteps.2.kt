package com.zenriro.driver.features.register

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.T
import com.zenriro.driver.designsystem.SegmentControl
import com.zenriro.driver.domain.RegisterRules

// CDL registration step: licence number, class, dates, experience,
// endorsements, restrictions and the additional cards.
@Composable
fun RegStepCDL(m: RegisterModel) {
    val cdl = m.draft.cdl
    // Read the calendar year once and keep it across recompositions, so every year range below
    // shares the same base.
    val thisYear = remember { java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) }

    RegSection(T("BELGE")) {
        RegField(T("CDL numarası"), cdl.number, { v -> m.cdl { it.copy(number = v) } }, capsCaps = KeyboardCapitalization.Characters)
        RegMenuField(T("Veren eyalet"), RegisterRules.states, cdl.state, onSelect = { v -> m.cdl { it.copy(state = v) } })
        Column {
            RegLabel(T("Sınıf"))
            Spacer(Modifier.height(6.dp))
            SegmentControl(
                options = RegisterRules.cdlClasses.map { "${T("Sınıf")} $it" },
                selected = RegisterRules.cdlClasses.indexOf(cdl.cdlClass),
                onSelect = { i -> m.cdl { it.copy(cdlClass = RegisterRules.cdlClasses[i]) } }
            )
        }
        // Issue years run newest first from this year back 60 years.
        RegDateField(T("Veriliş tarihi"), cdl.issued, { v -> m.cdl { it.copy(issued = v) } },
            years = thisYear downTo thisYear - 60)
        // Expiry years start at this year, so an already past year cannot be picked.
        RegDateField(T("Geçerlilik (son) tarihi"), cdl.expires, { v -> m.cdl { it.copy(expires = v) } },
            years = thisYear + 20 downTo thisYear)
        RegCounter(T("CDL deneyimi (yıl)"), cdl.yearsExperience, 0..60) { v -> m.cdl { it.copy(yearsExperience = v) } }
    }

    RegSection(T("UZMANLIKLAR (ENDORSEMENTS)")) {
        RegChips(RegisterRules.endorsements, cdl.endorsements) { code ->
            m.cdl {
                // Tapping a chip toggles it: the code is removed when already present and added
                // otherwise.
                it.copy(endorsements = if (code in it.endorsements) it.endorsements - code else it.endorsements + code)
            }
        }
        RegField(T("Kısıtlamalar (isteğe bağlı)"), cdl.restrictions, { v -> m.cdl { it.copy(restrictions = v) } },
            placeholder = T("örn. L · hava freni yok"), capsCaps = KeyboardCapitalization.Characters)
    }

    RegSection(T("EK KARTLAR")) {
        RegToggleRow(T("DOT sağlık kartı var"), T("Geçerli Medical Examiner's Certificate taşıyorum."),
            cdl.medicalCard, onToggle = { v -> m.cdl { it.copy(medicalCard = v) } })
        RegToggleRow(T("TWIC kartı"), T("Liman ve terminal erişimi için TSA kartı."),
            cdl.twic, opensSub = cdl.twic, { v -> m.cdl { it.copy(twic = v) } })
        // Switching TWIC off only hides this field; twicExpires keeps its last value in the draft.
        if (cdl.twic) {
            RegDateField(T("TWIC geçerlilik tarihi"), cdl.twicExpires, { v -> m.cdl { it.copy(twicExpires = v) } },
                years = thisYear + 20 downTo thisYear)
        }
    }
}
