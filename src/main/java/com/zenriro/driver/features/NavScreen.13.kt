package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo

// Round tappable button that shows a single sign, sized by the driver's hit target.
@Composable
private fun StepCircle(
    sign: String,
    state: DriverState,
    onClick: () -> Unit
  ) {
    val c = LocalPalette.current
    // Modifier order matters: clip comes before background and clickable, so both the fill and the
    // press indication are cut to the circle, and size comes first so the diameter equals the hit
    // target.
    Box(
      modifier = Modifier
        .size(state.hit.button)
        .clip(CircleShape)
        .background(c.surf2)
        .clickable { onClick() },
      contentAlignment = Alignment.Center
    ) {
      Text(sign, color = c.tx, style = archivo(20.0, 600))
    }
  }
