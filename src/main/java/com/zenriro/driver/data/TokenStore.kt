package com.zenriro.driver.data

/**
 * Cihaz belirteci (login yanıtındaki token), [Vault] içinde sabit bir anahtarla saklanır.
 */
object TokenStore {
    private const val KEY = "device.token"

    fun read(): String? = Vault.read(KEY)

    fun write(token: String) = Vault.write(KEY, token)

    fun clear() = Vault.delete(KEY)
}
