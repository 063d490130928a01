package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.localPalette
import com.zenriro.driver.designsystem.SectionCard

@Composable
fun BackPill(onClick: () -> Unit) {
    val pal = localPalette.current
    // Clip comes before background and clickable, so the fill, the ripple and the tap area all
    // stay inside the 44dp circle.
    Box(
        modifier = Modifier.size(44.dp).clip(CircleShape).background(pal.surf)
            .border(1.dp, pal.w12, CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text("‹", color = pal.tx2, style = archivo(20.0, 600)) }
}

@Composable
fun RegSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    SectionCard(title = title, modifier = Modifier.fillMaxWidth()) {
        // Items get 12dp gaps from their own Column rather than from the card's layout.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
        // Adds 2dp below the last item inside the card.
        Spacer(Modifier.height(2.dp))
    }
}

@Composable
internal fun RegLabel(text: String) {
    Text(text, color = localPalette.current.tx4, style = archivo(12.5, 600))
}

@Composable
internal fun RegNote(text: String, color: Color? = null) {
    // A null color falls back to the palette's tx5, so callers pass a color only to override the
    // default note tint.
    Text(text, color = color ?: localPalette.current.tx5, style = archivo(11.5, 400, 0.0, 17.0))
}
