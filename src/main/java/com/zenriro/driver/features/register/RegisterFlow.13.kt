package com.zenriro.driver.features.register

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.domain.SigPoint
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Parmakla imza alanı. Noktalar 0..1 aralığında normalize tutulur; çizim
 * `strokes + active` üzerinden gerçek piksellere çevrilerek yapılır.
 */
@Composable
fun SignaturePad(
    strokes: List<List<SigPoint>>,
    height: Dp = 200.dp,
    onChange: (List<List<SigPoint>>) -> Unit,
) {
    val p = LocalPalette.current
    // The stroke in progress stays local, and the caller receives it only when the drag ends.
    var active by remember { mutableStateOf<List<SigPoint>>(emptyList()) }
    // Starts at 1×1 so the divisions below never divide by zero before the pad is measured. A
    // touch at x=150 on a 300 px wide pad is stored as 0.5.
    var size by remember { mutableStateOf(Offset(1f, 1f)) }

    Box(
        Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(M.RCard))
            .background(p.surf3)
            .border(1.dp, p.w12, RoundedCornerShape(M.RCard)),
    ) {
        // The gesture block is keyed on the stroke count, so it restarts after each committed or
        // cleared stroke. Otherwise onDragEnd would keep appending to the `strokes` list captured
        // at first composition.
        Canvas(
            Modifier.fillMaxSize().pointerInput(strokes.size) {
                // Alanın piksel boyutu, dokunma noktalarını normalize etmek için saklanır.
                size = Offset(this.size.width.toFloat(), this.size.height.toFloat())
                detectDragGestures(
                    onDragStart = { o ->
                        active = listOf(SigPoint((o.x / size.x).toDouble(), (o.y / size.y).toDouble()))
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        active = active + SigPoint(
                            (change.position.x / size.x).toDouble(),
                            (change.position.y / size.y).toDouble(),
                        )
                    },
                    onDragEnd = {
                        onChange(strokes + listOf(active))
                        active = emptyList()
                    },
                )
            },
            onDraw = {
                val w = this.size.width
                val h = this.size.height
                // strokes + aktif çizgiyi gerçek piksellere çevirir ve çizer.
                (strokes + listOf(active)).forEach { s2 ->
                    if (s2.size >= 2) {
                        // Strokes with fewer than two points are kept in `strokes` but draw
                        // nothing.
                        val path = Path()
                        s2.forEachIndexed { i, pt ->
                            val x = (pt.x * w).toFloat(); val y = (pt.y * h).toFloat()
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        // Width 4f is in pixels, not dp.
                        drawPath(path, p.tx, style = Stroke(width = 4f, cap = StrokeCap.Round))
                    }
                }
            },
        )
        // The hint shows only while nothing is committed or being drawn.
        if (strokes.isEmpty() && active.isEmpty()) {
            Text(
                T("Parmakla imzalayın"), Modifier.align(Alignment.Center),
                color = p.tx6, style = archivo(13.0, 500),
            )
        }
    }
}


/** Geçerli dilin yerel ayarında kısa ay adları listesi (Ocak'tan Aralık'a). */
fun monthShortNames(): List<String> {
    val fmt = SimpleDateFormat("MMM", Lang.current.locale)
    val cal = Calendar.getInstance()
    return (0..11).map { m ->
        cal.set(Calendar.DAY_OF_MONTH, 1); cal.set(Calendar.MONTH, m)
        fmt.format(cal.time)
    }
}
