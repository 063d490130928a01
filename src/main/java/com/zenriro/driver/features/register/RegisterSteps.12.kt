package com.zenriro.driver.features.register

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.Divider

// One key/value line of the summary: check dot, key, right-aligned value, optional divider.
@Composable
private fun SummaryRow(key: String, value: String, ok: Boolean, divider: Boolean = true) {
  val p = LocalPalette.current
  Column(Modifier.fillMaxWidth()) {
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 8.dp),
      verticalAlignment = Alignment.CenterVertically) {
      CheckDot(ok, color = p.wn)
      Spacer(Modifier.width(12.dp))
      // The key is dimmed when ok is false.
      Text(key, style = archivo(13.0, 600), color = if (ok) p.tx else p.tx4, maxLines = 1)
      // The 1f spacer and the value's 2f weight split the width left after the fixed items 1:2, so
      // the value is capped at two-thirds of it; fill = false lets a short value stay narrower.
      Spacer(Modifier.weight(1f))
      Spacer(Modifier.width(8.dp))
      // A value wider than its share wraps to a second line, then ends in an ellipsis.
      Text(value,
        style = mono(11.5, 500),
        color = p.tx4,
        textAlign = TextAlign.End,
        modifier = Modifier.weight(2f, fill = false),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis)
    }
    if (divider) Divider()
  }
}
