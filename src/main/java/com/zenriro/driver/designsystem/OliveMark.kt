package com.zenriro.driver.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.archivo

/** Accent "driving" dot colour. */
val OliveAccent = Color(0xFF0A84FF)

/**
 * The Olive Logistics mark: three quarter-circle orbit rings around a driving
 * dot, drawn with Compose Canvas. At 24dp and below the ring stroke is drawn
 * slightly thicker.
 *
 * [stroke] colours the rings and [dot] colours the driving dot.
 */
@Composable
fun OliveMark(
    size: Dp = 44.dp,
    stroke: Color = Color.White,
    dot: Color = OliveAccent,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(size)) {
        // 64-unit design grid, scaled to whatever box we're given.
        val u = this.size.width / 64f
        // Bare `size` is the Dp parameter, which shadows the DrawScope pixel size, so the
        // threshold tests the requested dp while the 64-unit scale comes from this.size.
        val sw = (if (size <= 24.dp) 5.5f else 5f) * u
        // Rings of radius 12 to 36 centred here stay inside the grid: the largest reaches x=50 and
        // y=14.
        val origin = Offset(14f * u, 50f * u) // driving position — bottom-left

        listOf(12f, 24f, 36f).forEach { r ->
            val rr = r * u
            // Bounding box of a circle of radius rr around origin; sweeping 90° clockwise from -90° (12
            // o'clock) draws its upper-right quarter.
            drawArc(
                color = stroke,
                startAngle = -90f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(origin.x - rr, origin.y - rr),
                size = Size(rr * 2f, rr * 2f),
                style = Stroke(width = sw, cap = StrokeCap.Round),
            )
        }
        drawCircle(dot, radius = 5.5f * u, center = origin)
    }
}

/** Lockup: mark + stacked wordmark. Extra-bold title + spaced-out subtitle. */
@Composable
fun OliveLockup(
    markSize: Dp = 44.dp,
    tint: Color = Color.White,
    dot: Color = OliveAccent,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        OliveMark(size = markSize, stroke = tint, dot = dot)
        Spacer(Modifier.width(14.dp))
        Column {
            // Text sizes scale with the mark: a 44dp mark gives 18.04 for the title and 8.8 for
            // the subtitle.
            val wm = markSize.value * 0.41
            Text("OLIVE", color = tint, style = archivo(wm, 800, wm * 0.16))
            val sub = markSize.value * 0.2
            Text(
                "LOGISTICS",
                color = tint,
                style = archivo(sub, 500, sub * 0.32),
            )
        }
    }
}
