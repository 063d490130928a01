package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono

@Composable
private fun RegStepButton(sym: String, onClick: () -> Unit) {
  val p = LocalPalette.current
  // Corner radius 23dp is half the 46dp height, so the short sides are full semicircles and the
  // button reads as a pill.
  Box(
    Modifier.size(52.dp, 46.dp).clip(RoundedCornerShape(23.dp)).background(p.surf3)
      .border(1.dp, p.w12, RoundedCornerShape(23.dp)).clickable(onClick = onClick),
    Alignment.Center,
  ) { Text(sym, color = p.tx, style = archivo(20.0, 600)) }
}

/**
 * Each option is a code and name pair. The chip toggles by code and leaves adding or removing it
 * from the selection to the caller.
 */
@Composable
fun RegChips(options: List<Pair<String, String>>, selection: List<String>, onToggle: (String) -> Unit) {
  val p = LocalPalette.current
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    options.forEach { (code, name) ->
      val on = code in selection
      Row(
        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
          .background(if (on) p.ac.copy(alpha = 0.12f) else p.surf3)
          .border(1.dp, if (on) p.ac.copy(alpha = 0.4f) else p.w12, RoundedCornerShape(14.dp))
          .clickable { onToggle(code) }.padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Fixed code width keeps names aligned across rows even when codes differ in length.
        Text(code, color = if (on) p.ac else p.tx3, style = mono(14.0, 700), modifier = Modifier.width(26.dp))
        Text(T(name), color = if (on) p.tx else p.tx3, style = archivo(14.0, 600), modifier = Modifier.weight(1f))
        CheckDot(on)
      }
    }
  }
}
