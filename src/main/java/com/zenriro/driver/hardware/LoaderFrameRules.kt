package com.zenriro.driver.hardware

/**
 * Pure decision logic for loader-sheet auto-capture, free of any Android
 * camera type.
 */
object LoaderFrameRules {

    /** Minimum recognized lines before we even consider the page aligned. */
    const val MIN_LINES = 4

    const val STABLE_RUNS = 2

    /** A recognized text line's position, in analyzer-frame pixels. */
    data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        /**
         * Integer division rounds the centre down.
         */
        val cx: Int get() = (left + right) / 2
        val cy: Int get() = (top + bottom) / 2
    }

    /**
     * True when the recognized text fills the frame like a held sheet: enough
     * lines, at least 70% of them centered within 10–90% of the width and
     * 8–72% of the height, and the aggregated block spanning at least
     * [w*0.35, h*0.08].
     */
    fun aligned(boxes: List<Box>, w: Int, h: Int): Boolean {
        // A zero or negative frame size would collapse the bands, so it is rejected first.
        if (w <= 0 || h <= 0 || boxes.size < MIN_LINES) return false
        val inner = boxes.filter {
            it.cx in (w * 0.10).toInt()..(w * 0.90).toInt() &&
                it.cy in (h * 0.08).toInt()..(h * 0.72).toInt()
        }
        // This is the 70% rule in integer form. With 10 boxes, 6 inside gives 60 < 70 and is
        // rejected, while 7 inside passes.
        if (inner.size < MIN_LINES || inner.size * 10 < boxes.size * 7) return false
        val width = inner.maxOf { it.right } - inner.minOf { it.left }
        val height = inner.maxOf { it.bottom } - inner.minOf { it.top }
        return width >= w * 0.35 && height >= h * 0.08
    }
}
