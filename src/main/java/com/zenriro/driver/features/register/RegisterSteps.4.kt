package com.zenriro.driver.features.register

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.domain.RegisterRules

// Compliance step of the registration flow: the consents section and the
// three-year record declaration (accidents, violations, DUI, suspension).

@Composable
fun RegStepCompliance(m: RegisterModel) {
    val p = LocalPalette.current
    // Each onChange copies the state that m.compliance hands it, not this snapshot c, so one edit
    // changes one field and keeps the other answers.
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
            c.background, tin = false,
            onChange = { value -> m.compliance { it.copy(background = value) } },
        )
        // This warning depends only on RegisterRules.consentsOK, so adding or removing a toggle
        // here does not change which consents it requires.
        if (!RegisterRules.consentsOK(c)) {
            RegNote(T("Devam için tüm onaylar açık olmalı"), p.wn)
        }
    }
    RegSection(T("BEYAN · SON 3 YIL")) {
        RegCounter(T("Kaza sayısı"), c.accidents3y) { value -> m.compliance { it.copy(accidents3y = value) } }
        RegCounter(T("Trafik cezası (moving violation)"), c.violations3y) { value -> m.compliance { it.copy(violations3y = value) } }
        RegToggleRow(
            T("DUI / DWI"),
            T("Alkol veya madde etkisinde sürüş cezası aldınız mı?"),
            c.dui, onChange = { value -> m.compliance { it.copy(dui = value) } },
        )
        val suspended = c.suspended
        // tin gets the current value, so it follows the toggle as it flips. The FCRA row always
        // passes false.
        RegToggleRow(
            T("Ehliyet askısı"),
            T("Ehliyetiniz askıya alındı veya iptal edildi mi?"),
            suspended, tin = suspended,
            onChange = { value -> m.compliance { it.copy(suspended = value) } },
        )
        // The field shows only while suspended is on. Turning it off hides the field but keeps
        // suspensionNote, because that update copies only suspended.
        if (c.suspended) {
            RegField(
                T("Açıklama"), c.suspensionNote,
                onChange = { v -> m.compliance { it.copy(suspensionNote = v) } },
                ph = T("yıl · süre · neden"),
                cap = KeyboardCapitalization.Sentences,
            )
        }
    }
}
