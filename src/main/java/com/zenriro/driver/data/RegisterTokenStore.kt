package com.zenriro.driver.data

/**
 * The registration application's token and id, kept in the [Vault] under fixed keys. The token is
 * the only credential for the register doc/status calls.
 */
object RegisterTokenStore {
    private const val TOKEN = "register.token"
    private const val APP_ID = "register.appId"

    fun token(): String? = Vault.read(TOKEN)

    fun setToken(token: String) = Vault.write(TOKEN, token)

    /** An unknown id reads as "". */
    fun appId(): String = Vault.read(APP_ID).orEmpty()

    fun setAppId(id: String) = Vault.write(APP_ID, id)

    fun clear() { Vault.delete(TOKEN); Vault.delete(APP_ID) }
}
