/*
 * Launches the seeded app under Robolectric and checks that the first screen shows both the driver
 * id prefix and the new-driver registration entry.
 */
package com.zenriro.driver

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = Host()
    @After fun close() = host.close()

    @Test fun startOpensTheLoginGate() {
        host.seed()
        host.launch()
        assertTrue(host.texts().toString(), host.has("OL-DRV-") && host.has("New driver registration"))
    }
}
