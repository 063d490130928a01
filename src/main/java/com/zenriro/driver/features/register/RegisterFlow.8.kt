package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.domain.RegisterRules
import java.util.Calendar

/** Height of the register controls. */
private val LocalRegHit = compositionLocalOf { 52.dp }

/**
 * Month (short name) + year selectors reporting the value built by [RegisterRules.ym] via [onChange];
 * the optional "Halen" chip sets "".
 */
@Composable
fun RegMonthField(label: String, ym: String, presentOption: Boolean = false, onChange: (String) -> Unit) {
    val p = LocalPalette.current
    val hit = LocalRegHit.current
    // Read once per composition, so the year list does not move if the date rolls over while
    // shown.
    val nowYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    val parts = remember(ym) {
        // Only a value RegisterRules.monthIndex accepts is split into a year-month pair; an empty
        // or unparsable value gives null, so both selectors show their placeholders.
        if (RegisterRules.monthIndex(ym) != null) ym.split("-").let { it[0].toInt() to it[1].toInt() } else null
    }
    val months = remember(Lang.current) { monthShortNames() }
    Column {
        RegLabel(label); Spacer(Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // coerceIn keeps the lookup inside the twelve names even if the stored month is
            // outside 1..12.
            val mIndexText = parts?.let { months[(it.second - 1).coerceIn(0, 11)] } ?: T("Ay")
            // Options are keyed by the 1-based month number.
            val mOpts = months.mapIndexed { i, m -> (i + 1).toString() to m }
            // Picking a month before any year is set falls back to the current year.
            RegDropdown(mIndexText, parts != null, mOpts, Modifier.weight(1.2f)) { onChange(RegisterRules.ym(parts?.first ?: nowYear, it.toInt())) }

            val yIndexText = parts?.first?.toString() ?: T("Y\u0131l")
            // 46 entries, newest year first.
            val yOpts = (nowYear downTo nowYear - 45).map { it.toString() to it.toString() }
            // Picking a year before any month is set defaults to January (1).
            RegDropdown(yIndexText, parts != null, yOpts, Modifier.weight(1.0f)) { onChange(RegisterRules.ym(it.toInt(), parts?.second ?: 1)) }

            // The chip shows as selected whenever ym is empty, which is also what it reports when
            // tapped.
            if (presentOption) {
                Text(T("Halen"),
                    modifier = Modifier.height(hit).clip(RoundedCornerShape(hit / 2))
                        .background(if (ym.isEmpty()) p.ac else p.surf3)
                        .clickable { onChange("") }.padding(horizontal = 14.dp).wrapContentHeight(),
                    color = if (ym.isEmpty()) Color.White else p.tx3,
                    maxLines = 1,
                    style = archivo(13.0, 600))
            }
        }
    }
}
