package com.zenriro.driver.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Gizli anahtar deposu: uygulamaya özel bir SharedPreferences dosyası.
 * [init] öncesi okuma null döner, yazma/silme yok sayılır.
 */
object Vault {
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("olive.driver.vault", Context.MODE_PRIVATE)
    }

    fun read(key: String): String? = prefs?.getString(key, null)

    fun write(key: String, value: String) { prefs?.edit()?.putString(key, value)?.apply() }

    fun delete(key: String) { prefs?.edit()?.remove(key)?.apply() }
}
