package com.zenriro.driver.domain

/** PIN girişi ve hatalı deneme kilidi kuralları. */
object LoginRules {
    /** Kilit süresi: 15 dk. */
    const val LOCKOUT_MS = 15 * 60 * 1000L

    fun isLocked(lockedUntil: Long?, now: Long = System.currentTimeMillis()): Boolean =
        lockedUntil != null && now < lockedUntil

    /** 6 hane girilince gönderilebilir. */
    fun canSubmit(digits: Int): Boolean = digits >= PinRules.LENGTH

    fun lockoutEnd(now: Long): Long = now + LOCKOUT_MS
}
