package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.domain.RegisterRules
import java.util.Calendar

private val LocalRegHit = compositionLocalOf { 52.dp }

private fun regDateFieldCompose(
    onPick: (Long) -> Unit,
    year: Int,
    month: Int,
    day: Int,
) {
    // Clearing first drops the current time of day so only the given year and month count.
    // Calendar months are zero-based, so a 1-based month is shifted by one. Day 1 avoids rolling
    // into the next month before the length is read.
    val cal = Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }
    val dim = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // The day is clamped to the month's length, e.g. day 31 with month 4 becomes 30, and day 30 in
    // February 2024 becomes 29.
    onPick(RegisterRules.dateOf(year, month, day.coerceAtMost(dim)))
}

// ── PICKER FIELD ────────────────────────────────────────────────────────
@Composable
fun RegDropdown(
    text: String,
    active: Boolean,
    options: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    onPick: (String) -> Unit,
) {
    val p = LocalPalette.current
    val hit = LocalRegHit.current
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // A corner radius of half the row height gives fully rounded ends at any hit height.
        Row(
            Modifier.fillMaxWidth()
                .height(hit)
                .clip(RoundedCornerShape(hit / 2))
                .background(p.surf3)
                .border(1.dp, p.w12, RoundedCornerShape(hit / 2))
                .clickable { open = true }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text,
                Modifier.weight(1f),
                color = if (active) p.tx else p.tx5,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = mono(14.0, 500),
            )
            Text("⌄", color = p.tx4, style = archivo(13.0, 700))
        }
        // Height is capped at 320.dp so long option lists do not fill the screen.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.background(p.surf).heightIn(max = 320.dp),
        ) {
            // The highlighted entry is matched by label against the shown text, but onPick
            // receives the code.
            for ((code, label) in options) {
                DropdownMenuItem(
                    text = {
                        Text(
                            label,
                            color = if (label == text) p.ac else p.tx2,
                            style = archivo(14.0, if (label == text) 700 else 500),
                        )
                    },
                    onClick = {
                        open = false
                        onPick(code)
                    },
                )
            }
        }
    }
}
