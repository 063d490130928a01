package com.zenriro.driver.data

import android.content.Context
import org.json.JSONObject

/**
 * Uygulama durumunun ([DriverSnapshot]) JSON olarak kalıcı saklanması.
 */
object DriverStore {
    private const val PREFS = "olive.driver"
    private const val KEY = "driver.snapshot"

    /** Kayıt yoksa ya da bozuksa null. */
    fun load(ctx: Context): DriverSnapshot? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        return runCatching { DriverSnapshot.fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun save(ctx: Context, s: DriverSnapshot) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, s.toJson().toString()).apply()
    }
}
