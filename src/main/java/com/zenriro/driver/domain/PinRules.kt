package com.zenriro.driver.domain

import com.zenriro.driver.app.T

object PinRules {
    /** Bir PIN'in şekli: tam 6 hane. */
    fun isWellFormed(pin: String) = pin.length == LENGTH && pin.all { it.isDigit() }

    /**
     * PIN değişikliği engellenmeli mi → engelliyse çevrilmiş sebep, değilse null.
     * Sırayla: mevcut PIN bozuk · yeni PIN bozuk · mevcutla aynı · tek rakam
     * (örn. 111111) · tekrar uyuşmuyor.
     */
    fun changeBlockReason(current: String, new: String, confirm: String): String? = when {
        // Checks run in this order and only the first failing rule's message is returned.
        !isWellFormed(current) -> T("Mevcut PIN 6 hane olmalı.")
        !isWellFormed(new) -> T("Yeni PIN 6 hane olmalı.")
        new == current -> T("Yeni PIN mevcut PIN ile aynı olamaz.")
        // Only reached after the six-digit check, so one distinct character means all six digits
        // match.
        new.toSet().size == 1 -> T("Tek rakamdan oluşan PIN kabul edilmez.")
        new != confirm -> T("Yeni PIN tekrarı eşleşmiyor.")
        else -> null
    }

    const val LENGTH = 6
}
