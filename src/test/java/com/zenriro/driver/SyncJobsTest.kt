/*
 * Drives the whole app under Robolectric through one shared Host: each test seeds data, launches
 * and logs in, then taps on-screen text, advances the clock and checks both the rendered screen
 * and the fake server's records. The start helper assigns loads before launch, so they exist at
 * login, and sent filters the entries the server received by their kind. The tests depend on step
 * order, because the network switch and the clock decide when queued records leave the outbox.
 */
package com.zenriro.driver

import android.app.Notification
import android.app.NotificationManager
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.data.PhotoStore
import com.zenriro.driver.domain.Notif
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

/** Notifications, the device screen, outbox sync and persistence, as a driver meets them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SyncJobsTest {
    private val host = Host()
    private val ctx get() = RuntimeEnvironment.getApplication()
    @After fun close() = host.close()

    /**
     * Returns the host so a test can chain its first tap onto start.
     */
    private fun start(vararg assigned: String): Host {
        assigned.forEach { host.server.assign(it, "OL-DRV-4402") }
        host.network(true); host.seed(); host.launch().login()
        return host
    }
    /**
     * An entry without a kind field reads as an empty string, so it never matches a named kind.
     */
    private fun sent(kind: String) = host.server.entries.values.filter { it.optString("kind") == kind }

    @Test fun notificationsToastBadgeListAndOpen() {
        start()
        // This load is assigned after login, so the notice is raised while the app is already
        // running.
        host.server.assign("LD-1003", "OL-DRV-4402")
        host.tap("Loads")
        assertTrue(host.screen().toString(), host.has("Job assigned to you · LD-1003"))
        val system = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(system.any { it.extras.getString(Notification.EXTRA_TITLE) == "Job assigned to you · LD-1003" })
        // After four seconds the toast must be gone, while the notice stays in the list opened
        // below.
        host.advance(Duration.ofSeconds(4))
        assertFalse(host.screen().toString(), host.has("Job assigned to you"))
        // Nine more notices make ten unread, yet the screen must contain 9 and must not contain
        // 10.
        repeat(9) { host.app.push(Notif.Kind.SYS, "note $it", "") }; host.settle()
        assertTrue(host.screen().toString(), "9" in host.screen() && "10" !in host.screen())
        host.tap("🔔")
        assertTrue(host.screen().toString(), host.has("10 unread") && host.has("Job assigned to you · LD-1003"))
        host.tap("Mark all read")
        assertTrue(host.screen().toString(), host.has("0 unread") && "9" !in host.screen())
        host.tap("Job assigned to you · LD-1003")
        assertEquals(DriverScreen.HOME, host.app.screen)
    }

    @Test fun deviceScreenShowsSyncStateAndSyncsNow() {
        start().tap("Loads"); host.tap("Accept load")
        PhotoStore.file(ctx, "p1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        host.app.outbox.enqueueUpload("p1.jpg", "pod-DLV-1001-1", "image/jpeg")
        host.server.addLoad(JSONObject().put("id", "LD-2001").put("to", "Bay Foods").put("toAddr", "1 Pier Rd"))
        host.tap("Device")
        // Two records are expected: the accepted load and the queued photo upload.
        assertTrue(host.screen().toString(), listOf("Online", "2 records", "LD-1001 · job accepted", "queued", "—", host.server.baseURL, "1.0").all { it in host.screen() })
        host.tap("Sync now")
        // One sync must push the photo and exactly one load_accept, and also pull the load added
        // on the server.
        assertTrue(host.server.photos.containsKey("pod-DLV-1001-1") && sent("load_accept").size == 1)
        assertTrue(host.app.loads.any { it.id == "LD-2001" })
        assertTrue(host.screen().toString(), host.has("Sync complete") && host.has("0 records") && "sent" in host.screen())
    }

    @Test fun outboxSendsEvery30SecondsAndOnReconnect() {
        // Starting the trip queues a trip_start telemetry record that is sent only on the
        // 30-second tick.
        start("LD-1001").tap("Start the trip"); host.tap("‹")
        assertTrue(sent("telemetry").isEmpty())
        host.advance(Duration.ofSeconds(30))
        assertTrue(sent("telemetry").any { it.optString("detail") == "trip_start" })
        host.network(false)
        // While offline, two position taps merge into one outbox entry with count 2.
        host.tap("Advance position"); host.tap("Advance position")
        assertEquals(2, host.app.outbox.entries.single { it.title == "DLV-1001 · position" }.count)
        host.advance(Duration.ofSeconds(30))
        // The offline tick sends nothing, so the server still holds only the trip_start entry.
        assertEquals(1, host.server.entries.size)
        host.network(true)
        // Reconnecting alone flushes the position record, with no further clock advance.
        assertTrue(host.server.entries.toString(), sent("telemetry").any { it.optString("title") == "DLV-1001 · position" })
    }

    @Test fun stateComesBackAfterARestart() {
        start("LD-1001").tap("Start the trip"); host.tap("‹")
        host.app.setLoaderInfo("DLV-1001", "Ed Vance", "B-7", "S-42")
        // Loader details and settings change just before going offline and restarting, so each
        // must come back from storage.
        host.app.cfg = host.app.cfg.copy(lock = 2, shareLocation = false)
        host.network(false)
        host.restart()
        assertTrue(host.screen().toString(), host.has("Enter your PIN"))
        // The 1500 ms settle gives the PIN unlock time to finish before state is read.
        host.keys("482913"); host.settle(1500)
        val a = host.app
        // single() throws unless the server issued exactly one token, which the restored device
        // token must match.
        assertTrue(a.authed && a.cfg.deviceToken == host.server.tokens.keys.single())
        assertEquals(listOf("DLV-1001"), a.deliveries.map { it.id })
        assertTrue(a.trip("DLV-1001").accepted && a.loading("DLV-1001").loaderName == "Ed Vance")
        assertTrue(a.outbox.entries.any { it.detail == "trip_start" } && a.notifs.any { it.title == "Job assigned to you · LD-1001" })
        assertTrue(a.cfg.lock == 2 && !a.cfg.shareLocation)
    }
}
