/*
 * Turns drag gestures into signature strokes for a Compose pointer input. The stroke being drawn
 * lives in currentState, stored as pointer positions divided by the pad size. A finished stroke is
 * passed to onChange appended to strokes.
 */
package com.zenriro.driver.features.register

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zenriro.driver.domain.SigPoint

// Stroke points are stored normalized to the pad size.
internal class SignaturePadPointerHandler(
    private val sizeState: MutableState<Offset>,
    private val currentState: MutableState<List<SigPoint>>,
    private val onChange: (List<List<SigPoint>>) -> Unit,
    private val strokes: List<List<SigPoint>>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each size is raised to at least one so that the divisions below never divide by zero.
        sizeState.value = Offset(
            size.width.toFloat().coerceAtLeast(1f),
            size.height.toFloat().coerceAtLeast(1f)
        )
        detectDragGestures(
            onDragStart = { o ->
                currentState.value = listOf(SigPoint(
                    (o.x / sizeState.value.x).toDouble(),
                    (o.y / sizeState.value.y).toDouble()
                ))
            },
            onDragEnd = {
                if (currentState.value.size > 1) onChange(strokes + listOf(currentState.value))
                currentState.value = emptyList()
            },
            onDragCancel = { currentState.value = emptyList() }
        ) { change, _ ->
            change.consume()
            val p = change.position
            // Clamping keeps drags that leave the pad on its edge, so with a width of 200, an x of
            // 250 is stored as 1.0.
            currentState.value += SigPoint(
                x = (p.x / sizeState.value.x).toDouble().coerceIn(0.0, 1.0),
                y = (p.y / sizeState.value.y).toDouble().coerceIn(0.0, 1.0)
            )
        }
    }
}
