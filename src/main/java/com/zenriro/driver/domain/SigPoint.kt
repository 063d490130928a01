package com.zenriro.driver.domain

/** İmza noktası (tuval koordinatı). */
data class SigPoint(val x: Double, val y: Double)
