/*
 * Keeps one NavSettings value in a Compose MutableState and mirrors it to SharedPreferences as a
 * JSON string under KEY. Until init has run, prefs is null, so load returns defaults and save only
 * changes the state without writing anything.
 */
package com.zenriro.driver.domain

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/** SharedPreferences-backed holder with a Compose-observable state. */
object NavSettingsStore {
    const val KEY = "nav.settings"
    private const val PREFS = "olive.driver"
    private var prefs: SharedPreferences? = null
    val state: MutableState<NavSettings> = mutableStateOf(NavSettings())
    fun getCurrent(): NavSettings = state.value

    fun init(ctx: Context) {
        // Repeat calls keep the first preferences and do not reload the state.
        if (prefs != null) return
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        state.value = load()
    }

    fun load(): NavSettings {
        val raw = prefs?.getString(KEY, null) ?: return NavSettings()
        return runCatching { NavSettings.fromJson(JSONObject(raw)) }.getOrElse { NavSettings() }
    }

    fun save(s: NavSettings) {
        state.value = s
        prefs?.edit()?.putString(KEY, s.toJson().toString())?.apply()
    }

    fun update(f: (NavSettings) -> NavSettings) = save(f(state.value))
}
