package com.zenriro.driver.features.register

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.designsystem.Divider

/* ─── Toggle row ─────────────────────────────────────────────────────────
   Title with an optional note below it and a trailing switch; tapping
   anywhere on the row flips the value. Switch uses the accent track when
   on, and an mut4 thumb on a w12 track without border when off.
   Draws a divider below the row when [divider] is set. */
@Composable
fun RegToggleRow(
    title: String,
    note: String? = null,
    isOn: Boolean,
    divider: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // Neither the row nor the switch stores state; both report the flipped value through
        // onChange, so the row only toggles if the caller feeds the new value back as isOn. The
        // 60dp minimum keeps rows the same height with or without a note.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .clickable { onChange(!isOn) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text all space left by the switch, so long titles wrap instead
            // of pushing it off.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(title, style = Ty.rowTitle, color = palette.tx)
                if (note != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        note,
                        style = archivo(11.5, 400, 0.0, 16.0),
                        color = palette.tx5,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // The switch handles its own taps, so tapping it calls onChange once, not again
            // through the row.
            Switch(
                checked = isOn,
                onCheckedChange = onChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = palette.ac,
                    uncheckedThumbColor = palette.mut4,
                    uncheckedTrackColor = palette.w12,
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
        }
        // Sits outside the clickable row, so taps on it do nothing.
        if (divider) Divider()
    }
}
