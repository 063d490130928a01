package com.zenriro.driver.app.theme

/** Yazı ölçeği seçenekleri ve çarpanları. */
enum class TextScale(val factor: Float) {
    /**
     * S shrinks by 8%, L enlarges by 12%; M leaves sizes unchanged.
     */
    S(0.92f),
    M(1.0f),
    L(1.12f),
}
