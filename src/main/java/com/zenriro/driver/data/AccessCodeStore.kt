package com.zenriro.driver.data

/**
 * Where the access code lives on the device, kept in the [Vault] under a fixed key.
 */
object AccessCodeStore {
    /**
     * Renaming this key leaves any code saved under the old key unread.
     */
    private const val KEY = "access.code"

    fun read(): String? = Vault.read(KEY)

    fun write(code: String) = Vault.write(KEY, code)

    fun clear() = Vault.delete(KEY)
}
