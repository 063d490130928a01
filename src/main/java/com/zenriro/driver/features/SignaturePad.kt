/*
 * Captures a handwritten signature in Compose and renders the same stroke data onto an Android
 * bitmap. SignaturePad turns each pointer gesture into SigPoints scaled to 0..1 of the pad and
 * hands them to onStroke. The caller keeps the stroke list and passes it back in, so a stroke
 * appears only after the caller adds it. Both drawing paths multiply the points by the target
 * width and height and put the baseline at 82% of the height. A signature drawn at any pad size
 * therefore lands proportionally on the bitmap.
 */
package com.zenriro.driver.features

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.domain.SigPoint

/**
 * Same colour values as the paints in signatureBitmap, so on-screen and exported ink and paper
 * match.
 */
private val Ink = Color(0xFF101208)
private val PaperTone = Color(0xFFF8F7F1)

/**
 * Signature surface. Each gesture is reported as one stroke of points
 * normalized to the pad; a baseline is shown once there is ink.
 */
@Composable
fun SignaturePad(
    strokes: List<List<SigPoint>>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onStroke: (List<SigPoint>) -> Unit = {},
) {
    val p = LocalPalette.current
    // Empty inner strokes do not count: listOf(emptyList()) keeps the blank surface and hides the
    // baseline.
    val hasInk = strokes.any { it.isNotEmpty() }
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .clip(shape)
            .background(if (hasInk) PaperTone else p.surf3)
            .border(1.dp, p.w24, shape)
            .then(
                if (enabled) {
                    // The Unit key keeps one handler alive across recompositions; the size is
                    // re-read inside each gesture, so a resized pad still normalizes correctly.
                    Modifier.pointerInput(Unit) {
                        awaitEachGesture {
                            // The floor of 1 avoids dividing by zero when the pad has no measured
                            // size yet.
                            val w = size.width.toFloat().coerceAtLeast(1f)
                            val h = size.height.toFloat().coerceAtLeast(1f)
                            val down = awaitFirstDown()
                            down.consume()
                            val points = mutableListOf(down.position.normalize(w, h))
                            var event = awaitPointerEvent()
                            while (true) {
                                // Only the pointer that started the gesture is followed, and extra
                                // fingers are ignored. If that pointer is missing from an event,
                                // the loop ends and the points gathered so far are still reported.
                                val change = event.changes.firstOrNull { it.id == down.id }
                                if (change == null) break
                                if (change.pressed) {
                                    points += change.position.normalize(w, h)
                                    change.consume()
                                    event = awaitPointerEvent()
                                } else {
                                    change.consume()
                                    break
                                }
                            }
                            // A single tap still yields a drawable stroke of two points.
                            if (points.size == 1) points += points.first()
                            // toList hands the caller a copy rather than the list this gesture was
                            // building.
                            onStroke(points.toList())
                        }
                    }
                } else Modifier,
            ),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            if (hasInk) {
                drawLine(
                    color = Color.Black.copy(alpha = 0.18f),
                    start = Offset(size.width * 0.08f, size.height * 0.82f),
                    end = Offset(size.width * 0.92f, size.height * 0.82f),
                    strokeWidth = 1f,
                )
            }
            strokes.forEach { stroke ->
                val first = stroke.firstOrNull() ?: return@forEach
                val path = Path().apply {
                    // Points are scaled back by the current canvas size; x = 0.5 on a 300 px wide
                    // pad draws at 150 px.
                    moveTo((first.x * size.width).toFloat(), (first.y * size.height).toFloat())
                    stroke.drop(1).forEach {
                        lineTo((it.x * size.width).toFloat(), (it.y * size.height).toFloat())
                    }
                }
                drawPath(
                    path = path,
                    color = Ink,
                    style = Stroke(
                        width = 2.4.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
    }
}

/**
 * Drags outside the pad are clamped to its edge: x = -20 on a width of 400 gives -0.05, stored as
 * 0.0.
 */
private fun Offset.normalize(width: Float, height: Float) = SigPoint(
    x = (x / width).coerceIn(0f, 1f).toDouble(),
    y = (y / height).coerceIn(0f, 1f).toDouble(),
)

/** Renders the strokes onto a bitmap with a light baseline. */
fun signatureBitmap(strokes: List<List<SigPoint>>, width: Int = 1_200, height: Int = 460): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    canvas.drawColor(AndroidColor.rgb(248, 247, 241))
    val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.argb(46, 0, 0, 0)
        // Line widths scale with the bitmap. At the default width of 1200, the baseline is 2.64 px
        // and the ink below is 7.2 px.
        strokeWidth = width * 0.0022f
    }
    canvas.drawLine(width * 0.08f, height * 0.82f, width * 0.92f, height * 0.82f, line)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.rgb(16, 18, 8)
        style = Paint.Style.STROKE
        strokeWidth = width * 0.006f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    strokes.forEach { stroke ->
        if (stroke.isEmpty()) return@forEach
        val path = android.graphics.Path().apply {
            moveTo((stroke.first().x * width).toFloat(), (stroke.first().y * height).toFloat())
            stroke.drop(1).forEach {
                lineTo((it.x * width).toFloat(), (it.y * height).toFloat())
            }
            // A one-point stroke gets a 1 px segment so its round cap shows as a dot. The pad
            // already doubles single taps, but other stroke lists may not.
            if (stroke.size == 1) {
                lineTo((stroke.first().x * width).toFloat() + 1f, (stroke.first().y * height).toFloat())
            }
        }
        canvas.drawPath(path, paint)
    }
    return bitmap
}
