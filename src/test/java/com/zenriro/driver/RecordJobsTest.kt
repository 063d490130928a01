/*
 * Drives the UI through the Host harness on a phone-sized screen to cover the loading record, the
 * delivery record steps and the Bluetooth reader. Each test first calls start(), which grants
 * camera, Bluetooth and location permissions, seeds data, logs in, and accepts and starts a load.
 * The tests then tap by visible text and check what the harness's server recorded as entries and
 * photos. GClient.field holds the tags the reader sees and is shared static state, so close()
 * clears it after every test along with the host.
 */
package com.zenriro.driver

import android.Manifest
import com.gg.reader.api.dal.GClient
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.domain.NavLeg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Loading and delivery records and the A7 reader, as a driver reaches them: logged in, a load accepted, the trip started. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RecordJobsTest {
    private val host = Host()
    /**
     * The selected job's id, valid only after start() has accepted a load; before that the !!
     * throws.
     */
    private val id get() = host.app.selected!!.id
    /**
     * The kind field of every outbox entry the server has received, used to check which records
     * went out.
     */
    private val sent get() = host.server.entries.values.map { it.optString("kind") }

    @After fun close() { host.close(); GClient.field.clear() }

    /** Logged in, a load accepted and the trip started, back on the home card. */
    private fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        host.seed(); host.network(true); host.launch()
        // The first key sequence is the access code digits and the second is the PIN; settling for
        // 1500 ms lets the login reply arrive before the first tap.
        host.keys("4402"); host.keys("482913"); host.settle(1500)
        host.tap("Loads"); host.tap("Accept load"); host.tap("Now"); host.tap("Start the trip"); host.tap("Now")
    }

    /** Opens the camera from a photo tile and presses the shutter (the white circle above Cancel). */
    private fun shoot(tile: String) { host.tap(tile); host.touchAbove("Cancel", 81f) }

    @Test fun loadingRecordIsFilledSignedAndSent() {
        start()
        host.tap("Loading record")
        // Three tiles are shot so that removing one afterwards drops the count to 2/3, which the
        // next assertion reads from the missing-items line.
        shoot("Floor"); shoot("Loaded trailer"); shoot("Seal · closure")
        host.tap("taken · remove")                                       // a taken photo is removed, then taken again
        assertTrue(host.texts().toString(), host.has("Missing: photos (2/3)"))
        shoot("Floor")
        host.tap("Loader's full name"); host.type("Dale Cooper")
        host.tap("Seal no"); host.type("SEAL-889")
        host.tap("Scan ID / badge"); assertTrue(host.has("LOADER · ID / BADGE")); host.tap("Cancel")
        assertFalse(host.has("Send the record"))                            // no signature yet
        // reveal scrolls the signature pad into view first, and the offset above its label puts
        // the stroke inside the pad; Save keeps the stroke, and only then does the send button
        // appear.
        host.reveal("Sign with your finger"); host.touchAbove("Sign with your finger", 110f, stroke = true); host.tap("Save")
        host.tap("Send the record"); host.settle(1500)
        assertTrue(host.has("SENT"))
        // Sending the loading record moves the trip's navigation leg to DEPOT_DONE.
        assertEquals(NavLeg.DEPOT_DONE, host.app.trip(id).leg)
        assertTrue(host.app.notifs.any { it.title == "Loading record sent" })
        assertTrue(sent.toString(), "loading" in sent)
        // Three numbered photo uploads plus one signature upload reach the server, keyed by the
        // job id; filtering on the id ignores photos from anything else.
        assertEquals(setOf("load-$id-1", "load-$id-2", "load-$id-3", "lsig-$id"), host.server.photos.keys.filter { id in it }.toSet())
        host.tap("taken · remove")                                       // a sent record is frozen
        // The remove tap changed nothing, so the count is still 3.
        assertEquals(3, host.app.loading(id).photoCount)
    }

    @Test fun podStepsReadIdentifySignPhotographAndClose() {
        start()
        repeat(5) { host.tap("Advance position") }
        host.tap("Delivery record")
        host.tap("Receiver ID")                                           // locked until the cases are read
        assertTrue(host.has("ID step opens after the scan is complete"))
        // Three seconds of virtual time let the reader finish; 480 / 480 means every expected case
        // was read.
        host.tap("Start scan"); host.advance(Duration.ofSeconds(3))       // the demo reader
        assertTrue(host.texts().toString(), host.has("480 / 480"))
        host.tap("Continue · ID")
        // dialogType takes a field index: 0 for the name and 2 for the document number, which then
        // shows up as ID card · D123.
        host.tap("Enter manually"); host.dialogType(0, "Ann Lee"); host.dialogType(2, "D123"); host.pick("Save")
        assertTrue(host.texts().toString(), host.has("ID card · D123"))
        // Clearing the record and then entering only the name shows that a record without a number
        // still lets the flow continue to the signature.
        host.tap("Clear record")
        host.tap("Scan ID · camera"); assertTrue(host.has("ID · PDF417")); host.tap("Cancel")
        host.tap("Enter manually"); host.dialogType(0, "Ann Lee"); host.pick("Save")
        host.tap("Continue · signature")
        host.touchAbove("Sign with your finger", 120f, stroke = true)
        host.tap("Continue · photos")
        shoot("Pallets in truck"); shoot("Delivery site")
        assertTrue(host.texts().toString(), host.has("Missing: photos (2/3)"))
        shoot("Signed record")
        host.tap("Send delivery record"); host.settle(1500)
        assertEquals(DriverScreen.HOME, host.app.screen)
        // Each delivery step goes out as its own outbox kind, and closing the delivery returns to
        // HOME with no open job.
        assertTrue(sent.toString(), sent.containsAll(listOf("pod_scan", "pod_identity", "pod_signature", "delivery_close")))
        assertTrue(host.has("No open job"))
    }

    @Test fun a7ConnectsTakesSettingsCountsAndGivesWayToTheDemoReader() {
        start()
        host.tap("Device"); host.tap("Connect to A7")
        // The BLE link opens, then the Nation channel waits out its GATT timeout (15 s, real time) before the GG SDK goes on.
        val end = System.currentTimeMillis() + 60_000
        // Polls in 1 s steps of virtual time until the reader connects, bounded by 60 s of
        // wall-clock time because the link timeout runs on real time.
        while (!host.app.readers.a7.isConnected && System.currentTimeMillis() < end) host.advance(Duration.ofSeconds(1))
        assertTrue(host.texts().toString(), host.has("connected · NA7-SIM01") && host.has("inventory ready"))
        host.tap("Advanced settings"); host.reveal("Output power"); host.tap("30 dBm"); host.tap("FCC 902–928"); host.advance(Duration.ofSeconds(1))
        assertEquals(33 to 4, GClient.power to GClient.band)                 // ETSI, region code 4
        host.back(); host.tap("Now"); repeat(5) { host.tap("Advance position") }
        // Replaces the simulated field with exp - 5 distinct tag strings, one per index, so the
        // count must stop five short; with 480 expected that is 475 tags.
        GClient.field.clear(); GClient.field.addAll(List(host.app.selected!!.exp - 5) { "E2000000000000000000%04X".format(it) })
        host.tap("Delivery record"); host.tap("Start scan")
        // Advances at most 15 s, and stops early once scanning ends.
        repeat(15) { if (host.app.scanning) host.advance(Duration.ofSeconds(1)) }     // 5 cases short: the count settles
        assertTrue(host.texts().toString(), host.has("475 / 480") && host.has("GEE-A7 · Bluetooth"))
        // After disconnecting, the device screen falls back to the demo reader and offers the
        // connect button again.
        host.tap("‹"); host.tap("Device"); host.tap("Disconnect"); host.advance(Duration.ofSeconds(1))
        assertTrue(host.texts().toString(), host.has("Demo reader") && host.has("Connect to A7"))
    }
}
