package com.zenriro.driver.features.register

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.Divider
import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn

// Counter row: a label, the value between minus and plus step buttons that keep it
// inside the range, and a divider below.
@Composable
fun RegCounter(label: String, value: Int, range: IntRange = 0..50, onChange: (Int) -> Unit) {
    val p = LocalPalette.current
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = p.tx, style = archivo(14.0, 600))
            Spacer(Modifier.width(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clamping means minus at range.first still calls onChange with the same value. A
                // value already outside the range snaps to the nearer end, e.g. 60 in 0..50 gives
                // 50. A range with first above last makes coerceIn throw.
                RegStepButton("−") { onChange((value - 1).coerceIn(range.first, range.last)) }
                // Any positive count is drawn in p.wn instead of p.tx. The minimum width keeps the
                // buttons from shifting between one- and two-digit values.
                Text("$value", Modifier.widthIn(min = 36.dp), color = if (value > 0) p.wn else p.tx, textAlign = TextAlign.Center,
                    style = mono(20.0, 700))
                // At range.last, plus still calls onChange with range.last.
                RegStepButton("+") { onChange((value + 1).coerceIn(range.first, range.last)) }
            }
        }
        Divider()
    }
}
