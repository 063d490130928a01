package com.zenriro.driver.data

import com.zenriro.driver.domain.PinRules
import java.security.MessageDigest
import java.util.UUID

/**
 * The app PIN: kept in Vault as SHA-256(salt:pin) together with its salt.
 */
object PinStore {

    /** Local format check (by the `PinRules` rules). */
    fun isWellFormed(pin: String): Boolean = PinRules.isWellFormed(pin)

    private const val DIGEST = "pin.digest"
    private const val SALT   = "pin.salt"

    /** Whether the driver has set a PIN of their own. */
    fun isCustom(): Boolean = Vault.read(DIGEST) != null

    /**
     * Returns false when either the digest or the salt is missing, so a reset or half-written
     * store never verifies.
     */
    fun verify(pin: String): Boolean {
        val d = Vault.read(DIGEST) ?: return false
        val s = Vault.read(SALT) ?: return false
        return digest(pin, s) == d
    }

    /** Sets or replaces the driver's PIN in Vault with a new salt. */
    fun set(pin: String) {
        // A fresh random salt on every set, so the same PIN stored twice gives different digests.
        val salt = UUID.randomUUID().toString()
        Vault.write(SALT, salt)
        Vault.write(DIGEST, digest(pin, salt))
    }

    /** PIN reset: deletes the digest and the salt. */
    fun reset() { Vault.delete(DIGEST); Vault.delete(SALT) }

    /**
     * Lowercase hex of SHA-256 over "salt:pin": 32 bytes become 64 characters.
     */
    fun digest(pin: String, salt: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val b = md.digest("$salt:$pin".toByteArray())
        return b.joinToString("") { "%02x".format(it) }
    }
}
