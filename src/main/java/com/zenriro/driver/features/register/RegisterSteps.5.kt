package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.localPalette
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.ProgressBarView
import com.zenriro.driver.designsystem.TintedButton
import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.RegisterRules

// ── EMPLOYMENT HISTORY ───────────────────────────────────────────────────────
@Composable
fun RegStepEmployment(m: RegisterModel) {
    val p = localPalette.current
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
            // The count shows in the accent colour once 36 months are reached and in the warning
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
        // The fraction is months over 36. For example, 18 months gives 0.5. Above 36 months the
        // value passes 1, so 48 months gives about 1.33.
        ProgressBarView(months.toFloat() / 36, color = if (ok) p.ac else p.wn, height = 8.dp)
        RegNote(T("FMCSA 49 CFR 391.21: son 3 yılın tüm işverenleri (DOT'a tabi işler için 10 yıl istenebilir). Boşluklar için açıklama yazın."))
    }

    // One section per employer.
    m.draft.employment.forEachIndexed { i, employer ->
        RegSection("${i + 1}. " + T("İŞVEREN")) {
            RegField(T("İşveren"), employer.employer, { v ->
                m.update { d -> d.copy(employment = d.employment.map { e -> if (e === employer) e.copy(employer = v) else e }) }
            })
            // The phone field uses the phone keyboard without capitalization.
            RegField(
                T("Telefon"), employer.phone, { v ->
                    m.update { d -> d.copy(employment = d.employment.map { e -> if (e === employer) e.copy(phone = v) else e }) }
                },
                keyboardType = KeyboardType.Phone, capitalization = KeyboardCapitalization.None,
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
            TintedButton(T("Bu işvereni sil"), p.dg, 46.dp, Modifier.fillMaxWidth()) {
                // Removes only this exact instance, even if another entry holds the same values.
                m.update { d -> d.copy(employment = d.employment.filterNot { e -> e === employer }) }
            }
        }
    }

    // A new employer starts where the last one listed began.
    TintedButton(T("İşveren ekle"), p.ac, 52.dp, Modifier.fillMaxWidth()) {
        m.update { d ->
            val last = d.employment.lastOrNull()
            // The new entry's end month, not its start, is prefilled with the last entry's start,
            // so entries chain backward in time. With no employers yet, or a blank start on the
            // last one, the end stays empty.
            val next = RegisterDraft.Employer(to = if (last != null && last.from.isNotEmpty()) last.from else "")
            d.copy(employment = d.employment + next)
        }
    }

    // Gap explanation is only asked for while coverage is short.
    if (!ok) {
        // Once coverage reaches 36 months this section is hidden, but any gap note already typed
        // stays in the draft.
        RegSection(T("BOŞLUK AÇIKLAMASI")) {
            RegField(
                T("Kapsanmayan aylar için açıklama"),
                m.draft.employmentGapNote,
                { v -> m.update { it.copy(employmentGapNote = v) } },
                placeholder = T("örn. 2025 Mar–Ağu · askerlik"),
                capitalization = KeyboardCapitalization.Sentences,
                helper = T("36 aydan az kapsama varsa bu alan zorunludur."),
            )
        }
    }
}
