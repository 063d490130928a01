/*
 * Formats optional epoch milliseconds as a day, month and year in the current language, or a dash
 * when null.
 */
package com.zenriro.driver.features.register

import com.zenriro.driver.app.Lang
import java.text.SimpleDateFormat
import java.util.Date

object RegFmt {
    fun date(d: Long?): String =
        d?.let { SimpleDateFormat("d MMM yyyy", Lang.current.locale).format(Date(it)) } ?: "—"
}
