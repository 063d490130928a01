package com.zenriro.driver

import android.Manifest
import android.os.Looper
import com.gg.reader.api.dal.GClient
import com.zenriro.driver.app.DeviceConfig
import com.zenriro.driver.hardware.A7Client
import com.zenriro.driver.hardware.A7Reader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The GEE-A7 reader through the SDK stand-in: connect by the saved address, power/band, counting, EPC write. */
@RunWith(RobolectricTestRunner::class)
class A7ReaderTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val reader = A7Reader(scope)

    @Before fun savedReader() {
        shadowOf(ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        GClient.field.clear(); GClient.maxPower = 33
        DeviceConfig.save(ctx, DeviceConfig(a7BleAddress = GClient.bleAddress))
        assertEquals(0, runBlocking { reader.inventory(5) {} })            // not connected: no inventory
        reader.connect(ctx)
        until("connected") { reader.isConnected && reader.client.settingsReport.isNotEmpty() }
    }

    @After fun close() {
        reader.disconnect(); until("closed") { !reader.isConnected }; scope.cancel()
        GClient.field.clear(); GClient.maxPower = 33; GClient.silent = false   // the stand-in is shared by later tests
    }

    /** Runs the main looper (where the BLE stack answers) until [ok]. */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "no $what: ${reader.client.state} ${reader.client.log}" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test fun powerBandAndCountingADeliverysTags() {
        // The reader refuses 30 and 25 dBm: the client steps down to 20 and says so.
        GClient.maxPower = 20
        reader.configure(ctx, 30, 3)
        until("settings") { "istenen 30" in reader.client.settingsReport }
        assertEquals(listOf(20, 4, 20), listOf(GClient.power, GClient.band, reader.client.maxPower))   // band 3 = ETSI, region code 4
        assertTrue(reader.client.settingsReport, reader.client.settingsReport.startsWith("güç 20 dBm ✓ (istenen 30 kabul edilmedi) · bant ETSI"))
        assertEquals(30 to 3, DeviceConfig.load(ctx).let { it.a7Power to it.a7Band })

        GClient.field.addAll(List(5) { "E2000000000000000000%04X".format(it) })
        val seen = mutableListOf<Int>()
        assertEquals(5, runBlocking { reader.inventory(5) { seen += it } })
        assertEquals(5, seen.last())
        // Fewer tags than expected: the count settles (6 s without a new tag) and stops there.
        GClient.field.subList(3, 5).clear()
        assertEquals(3, runBlocking { reader.inventory(5) {} })
    }

    @Test fun writesANewEpcOverTheTagInTheField() {
        val c = reader.client
        c.writeEPC("ABC")
        assertEquals("EPC 96 bit (24 hex) olmalı", c.writeState)
        GClient.field.add("E200000000000000000000AA")
        var done: Boolean? = null
        c.writeEPC("e2000000000000000000beef") { done = it }
        until("write") { done != null }
        assertEquals(true, done)
        assertEquals(listOf("E2000000000000000000BEEF"), GClient.field.toList())
        assertEquals("yazıldı · EPC E2000000000000000000BEEF", c.writeState)
    }

    @Test fun aDropOrASilentReaderClosesItsLinksAndALaterTryConnects() {
        val c = reader.client
        c.client!!.onDisconnected!!.log(GClient.bleName)                   // the reader drops the link
        until("drop") { !reader.isConnected }
        assertEquals("—", c.transport)
        GClient.silent = true; reader.connect(ctx); until("no answer") { c.state is A7Client.State.Failed }
        assertEquals("—", c.transport)
        GClient.silent = false                                             // a wrong saved address: the vendor scan times out (15 s)
        DeviceConfig.save(ctx, DeviceConfig(a7BleAddress = "DC:0D:30:A7:00:09"))
        reader.connect(ctx); until("no reader") { c.state is A7Client.State.Failed }
        DeviceConfig.save(ctx, DeviceConfig(a7BleAddress = GClient.bleAddress))
        reader.connect(ctx); until("reconnected") { reader.isConnected }
        assertEquals("Üretici BLE (FFF0)", c.transport)                     // a new vendor manager, not the last try's
    }
}
