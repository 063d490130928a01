package com.zenriro.driver.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo

@Composable
private fun SmallPill(title: String, modifier: Modifier = Modifier, color: Color? = null, onClick: () -> Unit) {
    val p = LocalPalette.current
    // Clip comes before background and clickable so the fill and press ripple follow the rounded
    // corners; padding comes after clickable so the whole 46dp pill stays tappable.
    Box(
        modifier
            .height(46.dp)
            .clip(RoundedCornerShape(M.rMid))
            .background(p.surf2)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        // A null color falls back to the palette's tx2; long titles wrap to two lines, then
        // ellipsize.
        Text(
            title,
            style = archivo(12.5, 700),
            color = color ?: p.tx2,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
