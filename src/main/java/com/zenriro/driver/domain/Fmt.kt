/*
 * Formats numbers, money, timestamps and elapsed time, reading Lang.current.locale on each call so
 * output follows the current language.
 */
package com.zenriro.driver.domain

import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date

/** Number / date formatting in the current language's locale. */
object Fmt {
    fun int(n: Int): String = NumberFormat.getIntegerInstance(Lang.current.locale).format(n)
    fun usd(n: Int): String = "$" + int(n)
    /**
     * 3.456 with digits 2 rounds to 3.46, and the locale picks the decimal separator.
     */
    fun usd(d: Double, digits: Int = 2): String =
        "$" + String.format(Lang.current.locale, "%.${digits}f", d)

    fun stamp(t: Long): String =
        SimpleDateFormat("d MMM HH:mm", Lang.current.locale).format(Date(t))

    fun clock(t: Long): String =
        SimpleDateFormat("HH:mm", Lang.current.locale).format(Date(t))

    /**
     * Integer division floors elapsed seconds into one unit: 7,200,000 ms gives 7200 s, so 2 in
     * the hours branch, and a future t lands in the first branch.
     */
    fun ago(t: Long, now: Long = System.currentTimeMillis()): String {
        val s = (now - t) / 1000
        return when {
            s < 60 -> T("az önce")
            s < 3600 -> "${s / 60} ${T("dk önce")}"
            s < 86400 -> "${s / 3600} ${T("sa önce")}"
            else -> "${s / 86400} ${T("gün önce")}"
        }
    }
}
