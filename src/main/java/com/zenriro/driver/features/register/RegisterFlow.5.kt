package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import java.util.Calendar
import kotlin.ranges.IntProgression
import kotlin.ranges.downTo

private val LocalRegHit = compositionLocalOf { 52.dp }

// ── Tarih alanı (gün/ay/yıl + sıfırla) ───────────────────────────────────────
// RegDateField — 3 küçük dropdown, gün/ay/yıl, × sıfırla.
@Composable
fun RegDateField(
    label: String, value: Long?, onValue: (Long?) -> Unit,
    modifier: Modifier = Modifier,
    years: IntProgression = (Calendar.getInstance().get(Calendar.YEAR) + 20)
        downTo (Calendar.getInstance().get(Calendar.YEAR) - 90),
    note: String? = null,
) {
    val p = LocalPalette.current
    val hit = LocalRegHit.current
    // Re-read only when value changes; with null it holds the current time, but the cur* fields
    // stay null.
    val cal = remember(value) { Calendar.getInstance().apply { if (value != null) timeInMillis = value } }
    val curY = if (value != null) cal.get(Calendar.YEAR) else null
    // Calendar.MONTH counts from 0, so 1 is added here and compose subtracts it back.
    val curM = if (value != null) cal.get(Calendar.MONTH) + 1 else null
    val curD = if (value != null) cal.get(Calendar.DAY_OF_MONTH) else null
    val lang = Lang.current
    // Month names are rebuilt when the language changes.
    val months = remember(lang) { monthShortNames() }
    val todayCal = remember { Calendar.getInstance() }

    // Seçilen gün/ay/yıl'dan millis kurar ve onValue'ya iletir.
    fun compose(y: Int, m: Int, d: Int) {
        val c = Calendar.getInstance()
        // Calendar is lenient by default, so a day past the month's end rolls forward: picking day
        // 31 with month 4 gives May 1. Time is local midnight, and milliseconds are cleared
        // because getInstance carries the current ones.
        c.set(y, m - 1, d, 0, 0, 0); c.set(Calendar.MILLISECOND, 0)
        onValue(c.timeInMillis)
    }

    Column(modifier = modifier) {
        RegLabel(label); Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Choosing only a day fills the year with today's year minus 30 and the month with 1,
            // so one pick always yields a full date.
            RegDropdown(curD?.toString() ?: T("Gün"), curD != null,
                (1..31).map { it.toString() to it.toString() },
                Modifier.weight(1f)
            ) { d -> compose(curY ?: (todayCal.get(Calendar.YEAR) - 30), curM ?: 1, d.toInt()) }
            RegDropdown(curM?.let { months[it - 1] } ?: T("Ay"), curM != null,
                months.mapIndexed { i, mo -> (i + 1).toString() to mo },
                Modifier.weight(1.2f)
            ) { m -> compose(curY ?: (todayCal.get(Calendar.YEAR) - 30), m.toInt(), curD ?: 1) }
            RegDropdown(curY?.toString() ?: T("Yıl"), curY != null,
                years.map { it.toString() to it.toString() },
                Modifier.weight(1.1f)
            ) { y -> compose(y.toInt(), curM ?: 1, curD ?: 1) }
            // The clear button appears only once a date is set and sends null.
            if (value != null) {
                Box(
                    Modifier.size(hit).clip(CircleShape).background(p.surf3).clickable { onValue(null) },
                    contentAlignment = Alignment.Center
                ) { Text("×", color = p.tx4, style = archivo(18.0, 700)) }
            }
        }
        if (note != null) { Spacer(Modifier.height(6.dp)); RegNote(note) }
    }
}
