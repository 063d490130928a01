package com.zenriro.driver.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Turkish is the source language (call-sites pass Turkish literals through
 * T()); English is a flat dictionary in [L10nTable]. Lookup is
 * identity-with-fallback — a key missing from the English table shows
 * Turkish rather than a broken lookup.
 */
enum class Lang(val code: String) {
    TR("tr"), EN("en");

    val locale: Locale
        get() = if (this == TR) Locale("tr", "TR") else Locale.US

    companion object {
        private const val KEY = "driver.lang"
        private var prefs: SharedPreferences? = null
        // Snapshot state, so every T() text on screen is recomposed when the language changes.
        private var cached: Lang? by mutableStateOf(null)

        fun init(ctx: Context) {
            prefs = ctx.getSharedPreferences("olive.driver", Context.MODE_PRIVATE)
            // A stored recognized code wins. If it is missing or unknown, a Turkish device
            // language gives TR and anything else gives EN.
            cached = entries.firstOrNull { it.code == prefs?.getString(KEY, null) }
                ?: if (Locale.getDefault().language.equals("tr", ignoreCase = true)) TR else EN
        }

        /**
         * Before init runs, this reads TR and the setter changes only memory, because prefs is
         * still null.
         */
        var current: Lang
            get() = cached ?: TR
            set(v) {
                cached = v
                prefs?.edit()?.putString(KEY, v.code)?.apply()
            }
    }
}
