/*
 * Plays a driver through the load board, load acceptance, jobs pushed from the server, the home
 * job card and position updates. Each test runs on its own Host, which is closed afterwards. Tests
 * set up the server first, start the app, tap by visible text, then check screen texts, app state,
 * notifications and the outbox.
 */
package com.zenriro.driver

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.domain.NavLeg
import com.zenriro.driver.domain.OutboxEntry
import org.json.JSONObject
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

/** Board, accept, server jobs, home job card, stops box and telemetry, as a driver meets them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BoardJobsTest {
    private val host = Host()
    private val me = "OL-DRV-4402"
    @After fun close() = host.close()

    /**
     * Loads are assigned before launch so they are already there on the first refresh after login.
     * Network, seed, launch and login then run in that order.
     */
    private fun start(vararg assigned: String): Host {
        assigned.forEach { host.server.assign(it, me) }
        host.network(true); host.seed(); host.launch().login()
        return host
    }

    @Test fun boardShowsOpenLoadsAndTheOneJobRule() {
        start().tap("Open the load board")
        val card = listOf("LD-1001", "$420", "Harbor Foods", "Newark, NJ · 410 Doremus Ave, Newark, NJ 07105", "14 mi",
            "12 pallets", "480", "$30.00", "Pickup · Today 08:00", "6 open loads")
        assertTrue(host.screen().toString(), card.all { c -> host.screen().any { it == c || it.startsWith(c) } })
        assertFalse(host.has("One job at a time"))
        // Assigning a job after start and moving from Now to Loads refreshes the board into the
        // one-job rule. Accept load then adds no job, so the count stays at 1.
        host.server.assign("LD-1006", me)
        host.tap("Now"); host.tap("Loads")
        assertTrue(host.screen().toString(), host.has("One job at a time") && host.has("Deliver your current job first · DLV-1006"))
        host.tap("Accept load")
        assertEquals(1, host.server.jobs.size)
    }

    @Test fun acceptClaimsTheLoadOrShowsTheServersRefusal() {
        start().tap("Loads")
        // take hands LD-1001 to another driver, so the refusal removes it from the board and the
        // next Accept targets LD-1002.
        host.server.take("LD-1001"); host.server.assign("LD-1006", me)
        host.tap("Accept load")   // LD-1001: another driver has it
        assertTrue(host.screen().toString(), host.has("İlan başka bir sürücüye verildi · LD-1001") && "LD-1001" !in host.screen())
        host.tap("Accept load")   // LD-1002: the server already gave this driver DLV-1006
        assertTrue(host.screen().toString(), host.has("Önce sıradaki işi teslim edin · DLV-1006"))
        // With DLV-1006 withdrawn, accepting LD-1002 succeeds: load LD-1002 becomes job DLV-1002
        // and a LOAD_ACCEPT entry waits in the outbox.
        host.server.withdraw("DLV-1006")
        host.tap("Accept load")
        assertEquals(me, host.server.jobs["DLV-1002"]?.driver)
        assertTrue(host.app.outbox.entries.any { it.kind == OutboxEntry.Kind.LOAD_ACCEPT && it.payload["load"] == "LD-1002" })
        host.tap("Now")
        assertTrue(host.screen().toString(), host.has("DLV-1002") && host.has("Job accepted · LD-1002"))
    }

    @Test fun serverJobsAreMergedOnRefresh() {
        // Server states are mapped on merge: enroute with leg depot_done gives DEPOT_DONE,
        // delivered gives a sent POD, and arrived gives 100 % progress.
        host.server.assign("LD-1003", me)!!.apply { state = "enroute"; prog = 40.0; leg = "depot_done"; loading = JSONObject().put("loaderName", "Ed") }
        host.server.assign("LD-1004", me)!!.state = "delivered"
        host.server.assign("LD-1005", me)!!.state = "arrived"
        start()
        assertTrue(host.app.notifs.any { it.title == "Job assigned to you · LD-1003" })
        assertTrue(host.screen().toString(), host.has("DLV-1003") && host.has("EN ROUTE") && host.has("31 mi") && !host.has("Loading record"))
        assertEquals(NavLeg.DEPOT_DONE, host.app.trip("DLV-1003").leg)
        assertTrue(host.app.pod("DLV-1004").sent && host.app.trip("DLV-1005").progress == 100.0)
        // Withdrawing both drops only DLV-1003, with a cancel notice; the delivered DLV-1004 stays
        // in the list.
        host.server.withdraw("DLV-1003"); host.server.withdraw("DLV-1004")
        host.tap("Loads"); host.tap("Now")
        assertEquals(listOf("DLV-1004", "DLV-1005"), host.app.deliveries.map { it.id })
        assertTrue(host.screen().toString(), host.app.notifs.any { it.title == "Job cancelled · DLV-1003" } && host.has("DLV-1005") && host.has("ARRIVED"))
    }

    @Test fun homeCardStagesAndStopsBox() {
        start("LD-1001")
        host.tap("Show")
        assertTrue(host.screen().toString(), listOf("12 Example Rd, Northfield, NJ 00000", "+1 973 555 0142", "410 Doremus Ave, Newark, NJ 07105", "+1 973 555 0187").all { host.has(it) })
        host.tap("+1 973 555 0187")
        // Started activities are drained until the dial intent; first throws if none was started.
        val dial = generateSequence { shadowOf(host.activity).nextStartedActivity }.first { it.action == Intent.ACTION_DIAL }
        // The dialled number loses its spaces.
        assertEquals("tel:+19735550187", dial.dataString)
        assertFalse(host.has("Delivery record"))
        host.tap("Start the trip")
        assertEquals(DriverScreen.NAV, host.app.screen)
        assertTrue(host.app.outbox.entries.any { it.detail == "trip_start" })
        host.tap("‹")
        host.tap("Loading record")
        assertEquals(DriverScreen.LOADING, host.app.screen)
        host.tap("‹"); host.tap("‹")
        // Five position steps bring the trip to ARRIVED, which unlocks the delivery record.
        repeat(5) { host.tap("Advance position") }
        assertTrue(host.screen().toString(), host.has("ARRIVED") && host.has("Delivery record"))
        host.tap("Delivery record")
        assertEquals(DriverScreen.POD, host.app.screen)
    }

    @Test fun locationFixesMoveTheTripForwardOnly() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start("LD-1001").tap("Start the trip"); host.tap("‹")
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // Each fix keeps the longitude fixed, stamps the current clocks and then moves time
        // forward 31 s.
        fun fix(lat: Double) {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = -74.142; time = SystemClock.elapsedRealtime(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            host.advance(Duration.ofSeconds(31))
        }
        // 0.09° of latitude is about 10 km, so progress should be (22.5 − 10) / 22.5 ≈ 55.6 %,
        // inside 50..60.
        fix(40.7262 - 0.09)   // ≈ 10 km short of 22.5 km
        val mid = host.app.trip("DLV-1001").progress
        // Being about 20 km short would mean about 11 %, but progress must hold at mid.
        fix(40.7262 - 0.18)   // further away: no step back
        assertTrue("$mid", mid in 50.0..60.0 && host.app.trip("DLV-1001").progress == mid)
        // The destination latitude itself ends the trip with an arrival notice and arrival
        // telemetry.
        fix(40.7262)
        assertTrue(host.app.trip("DLV-1001").arrivedAt != null && host.app.notifs.any { it.title == "Arrived at the delivery point" })
        val tele = host.app.outbox.entries.filter { it.kind == OutboxEntry.Kind.TELEMETRY }.map { it.title }
        assertTrue("$tele", "DLV-1001 · position" in tele && "DLV-1001 · arrival" in tele)
    }
}
