package com.zenriro.driver.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono

/** İnce yatay ayraç çizgisi. */
@Composable
fun Divider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(LocalPalette.current.w06))
}

/** Boş liste / iş yok kartı: başlık + açıklama. */
@Composable
fun EmptyState(title: String, body: String) {
    val p = LocalPalette.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(M.rCard)).background(p.surf).padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = p.tx, style = archivo(17.0, 700), textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(body, color = p.tx4, style = archivo(13.0, 500), textAlign = TextAlign.Center)
    }
}

/** Tam genişlik ana eylem düğmesi (vurgu dolgu). */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val p = LocalPalette.current
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(M.rPrimary))
            .background(if (enabled) p.ac else p.ac.copy(alpha = 0.45f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, style = archivo(16.0, 700)) }
}

/** İlerleme çubuğu; 1'i aşan oran doluya kırpılır. */
@Composable
fun ProgressBarView(fraction: Float, color: Color, height: Dp) {
    Box(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(height / 2)).background(LocalPalette.current.w06)) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(height).background(color))
    }
}

/** Başlıklı kart bölümü. */
@Composable
fun SectionCard(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalPalette.current
    Column(modifier.clip(RoundedCornerShape(M.rCard)).background(p.surf).padding(M.cardPad)) {
        Text(title, color = p.tx5, style = Ty.crumb(11.0))
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** Parçalı seçici; seçili parça vurgu renginde. */
@Composable
fun SegmentControl(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.clip(RoundedCornerShape(M.rSmallBtn)).background(p.surf2).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        options.forEachIndexed { i, o ->
            val sel = i == selected
            Text(
                o,
                color = if (sel) Color.White else p.tx3,
                style = archivo(13.0, if (sel) 700 else 500),
                modifier = Modifier.clip(RoundedCornerShape(M.rChip))
                    .background(if (sel) p.ac else Color.Transparent)
                    .clickable { onSelect(i) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/** Ayar satırı: başlık, alt metin ve sağda SettingsControl. */
@Composable
fun SettingsRow(title: String, subtitle: String, control: SettingsControl, divider: Boolean = true) {
    val p = LocalPalette.current
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .then(if (control is SettingsControl.Toggle) Modifier.clickable { control.onChange(!control.value) } else Modifier)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = p.tx, style = Ty.rowTitle)
                if (subtitle.isNotEmpty()) Text(subtitle, color = p.tx5, style = archivo(11.5, 400, 0.0, 16.0))
            }
            Spacer(Modifier.width(12.dp))
            when (control) {
                is SettingsControl.Toggle -> Switch(
                    checked = control.value,
                    onCheckedChange = control.onChange,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = p.ac,
                        uncheckedThumbColor = p.mut4,
                        uncheckedTrackColor = p.w12,
                        uncheckedBorderColor = Color.Transparent,
                    ),
                )
                is SettingsControl.Value -> Text(control.text, color = control.color ?: p.tx3, style = mono(12.5, 600))
                is SettingsControl.Segment -> SegmentControl(control.options, control.selected, control.onSelect)
                is SettingsControl.Action -> Text(
                    control.label,
                    color = p.ac,
                    style = archivo(13.0, 700),
                    modifier = Modifier.clip(RoundedCornerShape(M.rSmallBtn)).background(p.ac.copy(alpha = 0.14f))
                        .clickable(onClick = control.onTap).padding(horizontal = 14.dp, vertical = 9.dp),
                )
            }
        }
        if (divider) Divider()
    }
}

/** Küçük durum çipi (renkli metin, %15 dolgu). */
@Composable
fun StatusChip(text: String, color: Color) {
    Text(
        text, color = color, style = Ty.chip,
        modifier = Modifier.clip(RoundedCornerShape(M.rChip)).background(color.copy(alpha = 0.15f))
            .padding(horizontal = 9.dp, vertical = 5.dp),
    )
}

/** Renk tonlu düğme: renkli metin, hafif dolgu. */
@Composable
fun TintedButton(text: String, color: Color, height: Dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.height(height).clip(RoundedCornerShape(M.rSmallBtn)).background(color.copy(alpha = 0.14f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = color, style = archivo(14.5, 700)) }
}
