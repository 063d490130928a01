package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.Divider
import com.zenriro.driver.domain.NavField
import com.zenriro.driver.domain.NavSettingsStore
import kotlin.math.abs

// One editable settings field: title, note and current value; when open, stepper controls and preset chips.
@Composable
private fun FieldRow(state: DriverState, field: NavField, open: Boolean, onToggle: () -> Unit) {
    val p  = LocalPalette.current
    val cs = NavSettingsStore.state.value
    // This flag picks the step size, the presets and the unit chip, so all controls below agree.
    val im = field.imperial(cs, state.cfg.unit)
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(field.title, color = p.tx, style = archivo(13.5, 600))
                Spacer(Modifier.height(4.dp))
                Text(field.note, color = p.tx5, style = archivo(11.5, 400))
            }
            Text(field.text(cs, state.cfg.unit), color = p.ac, style = mono(13.0, 600))
            Spacer(Modifier.width(6.dp))
            Text(if (open) "\u2304" else "\u203a", color = p.tx5, style = archivo(15.0, 600))
        }

        if (open) {
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both steppers read the value from the store state passed to update, not from the
                // composed snapshot cs, so quick repeated taps build on the latest value.
                StepCircle("\u2212", state) { NavSettingsStore.update { s -> field.set(field.value(s) - field.step(im), s) } }
                Text(field.text(field.value(cs), im), modifier = Modifier.weight(1f), color = p.ac, maxLines = 1, style = mono(28.0, 700, -0.03))
                Text(field.unitChip(im), color = p.tx5, style = mono(11.0, 600, 0.1))
                StepCircle("+", state) { NavSettingsStore.update { s -> field.set(field.value(s) + field.step(im), s) } }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (item in field.presets(im)) {
                    val v = item.toDouble()
                    // A preset counts as active when the current value lies strictly within half a
                    // step of it, so float drift does not hide the highlight. With step 0.5 and
                    // value 2.3, preset 2.5 is 0.2 away, under 0.25, and is active. A value
                    // exactly midway highlights neither neighbour.
                    val active = abs(v - field.value(cs)) < field.step(im) / 2
                    val label = field.text(v, im)
                    val bg = if (active) p.ac else p.surf2
                    val tc = if (active) Color.White else p.tx2
                    // Clip comes before background and clickable so the colour and tap ripple take
                    // the pill shape. Padding comes last so the whole pill is tappable.
                    Text(label, color = tc, style = mono(13.0, 600),
                        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(bg).clickable { NavSettingsStore.update { s -> field.set(v, s) } }.padding(horizontal = 14.dp, vertical = 10.dp))
                }
            }
        }
        Divider()
    }
}
