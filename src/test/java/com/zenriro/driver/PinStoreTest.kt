/*
 * Checks that PinStore keeps a salted digest rather than the PIN. The vault must be initialised on
 * the Robolectric application before any PinStore call. A set PIN then verifies only itself, and
 * the stored digest equals PinStore.digest over the stored salt. Setting the same PIN again
 * changes the digest. reset returns to the non-custom state, where nothing verifies.
 */
package com.zenriro.driver

import com.zenriro.driver.data.PinStore
import com.zenriro.driver.data.Vault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinStoreTest {
    @Test fun pinIsKeptAsASaltedDigest() {
        Vault.init(RuntimeEnvironment.getApplication())
        assertFalse(PinStore.isCustom()); assertFalse(PinStore.verify("482913"))
        PinStore.set("482913")
        assertTrue(PinStore.isCustom()); assertTrue(PinStore.verify("482913")); assertFalse(PinStore.verify("482914"))
        val digest = Vault.read("pin.digest")
        assertEquals(PinStore.digest("482913", Vault.read("pin.salt")!!), digest)
        PinStore.set("482913")                                      // a fresh salt each time
        assertNotEquals(digest, Vault.read("pin.digest")); assertTrue(PinStore.verify("482913"))
        PinStore.reset()
        assertFalse(PinStore.isCustom()); assertFalse(PinStore.verify("482913"))
    }
}
