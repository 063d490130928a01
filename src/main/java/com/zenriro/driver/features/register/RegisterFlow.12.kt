package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.localPalette
import com.zenriro.driver.app.theme.trUpper

// ── Tiny building blocks ───────────────────────────────────────────────

@Composable
fun CheckDot(on: Boolean, okColor: Color? = null, offColor: Color? = null) {
    val p = localPalette.current
    val ok = okColor ?: p.ac
    val bg = if (on) ok else Color.Transparent
    // When on, the ring takes the fill colour so the dot reads as one solid circle; when off, only
    // the ring shows.
    val border = if (on) ok else (offColor ?: p.w24)
    Box(
        modifier = Modifier.size(20.dp).clip(CircleShape).background(bg).border(1.5.dp, border, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (on) {
            Text("✓", color = Color.White, style = archivo(10.0, 700))
        }
    }
}

@Composable
fun RegErrors(errors: List<String>) {
    val p = localPalette.current
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(M.RCard))
            .background(p.dg.copy(alpha = 0.08f))
            .border(1.dp, p.dg.copy(alpha = 0.35f), RoundedCornerShape(M.RCard))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("EKSİK / HATALI".T().trUpper(), color = p.dg, style = Ty.crumb(11.0))
        for (e in errors) Row(verticalAlignment = Alignment.Top) {
            Text("•", color = p.dg, style = archivo(13.0, 700))
            Spacer(Modifier.width(8.dp))
            Text(localizedError(e), color = p.tx2, style = archivo(13.0, 600))
        }
    }
}

/**
 * Translates a registration error message; unknown values fall through to [T].
 */
fun localizedError(e: String): String {
    // Numbered messages ("3. …") keep their number and translate the rest.
    val dot = e.indexOf('.')
    // Needs digits before the dot and text after it, so "3. Adres eksik" becomes "3" + ". " + the
    // translated "Adres eksik"; a bare "3." is looked up whole.
    if (dot > 0 && e.substring(0, dot).all { it.isDigit() } && dot + 1 < e.length) {
        return e.substring(0, dot) + ". " + e.substring(dot + 1).trim().T()
    }
    // Missing-document list: "Eksik belge: <label>, <label>, …" — each label is translated.
    if (e.startsWith("Eksik belge: ")) {
        // Labels are split only on ", " exactly, translated one by one and rejoined the same way;
        // the prefix is translated separately.
        val labels = e.removePrefix("Eksik belge: ").split(", ").joinToString(", ") { it.T() }
        return "Eksik belge: ".T() + labels
    }
    // Employment-coverage sentence — a format template so the digits localize too.
    if (e.startsWith("Son 36 ayın")) {
        // Token 3 is the covered-month count, e.g. "Son 36 ayın 30 ayı …" gives 30; if it is not a
        // number, the message falls through to the plain lookup.
        val months = e.split(" ").getOrNull(3)?.toIntOrNull()
        if (months != null) {
            return "Son 36 ayın %d ayı kapsıyor · boşluklar için açıklama girin".T(months)
        }
    }
    // Anything else is looked up as-is.
    return e.T()
}
