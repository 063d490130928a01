/*
 * Exercises the app's network clients against a StubServer started with each test instance.
 * close() stops the server and restores the navigation base URL that the routing test changes. All
 * clients are built from the server's base URL. login() makes a one-off client just to log in,
 * client() logs in and reuses the returned token, and stranger() holds a token the server does not
 * know. The tests cover login outcomes and lockout, board and accept results, outbox merging,
 * retries and duplicate sends, photo upload retry, registration approval, and route relaxation and
 * error texts.
 */
package com.zenriro.driver

import com.zenriro.driver.app.Lang
import com.zenriro.driver.data.APIClient
import com.zenriro.driver.data.APIClient.AcceptOutcome
import com.zenriro.driver.data.Outbox
import com.zenriro.driver.data.RegisterAPI
import com.zenriro.driver.data.RegisterPayload
import com.zenriro.driver.domain.Demo
import com.zenriro.driver.domain.NavConfig
import com.zenriro.driver.domain.NavErrorText
import com.zenriro.driver.domain.NavSettings
import com.zenriro.driver.domain.NavigationCosting.Relax
import com.zenriro.driver.domain.OutboxEntry
import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.RegisterStatus
import com.zenriro.driver.features.nav.NavClient
import com.zenriro.driver.features.nav.NavRouteOutcome
import com.zenriro.driver.stubs.StubServer
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's server clients (APIClient, Outbox, RegisterAPI, NavClient) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerClientTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server and
     * state such as failed-login counts does not carry over.
     */
    private val server = StubServer().also { it.start() }
    @After fun close() { server.stop(); NavConfig.baseURL = NavConfig.DEFAULT_BASE_URL }

    private suspend fun login(code: String, pin: String) = APIClient(server.baseURL, "", code).login(code, pin, "Test", "Android 15", "1.0")
    /**
     * second!! throws if the login was refused, so this needs valid credentials.
     */
    private suspend fun client(code: String, pin: String) = APIClient(server.baseURL, login(code, pin).second!!.token, code)
    private fun stranger() = APIClient(server.baseURL, "tok-unknown", "OL-DRV-4402")

    @Test fun loginOutcomes() = runBlocking {
        // login returns the HTTP reply and, only on success, the session holding the profile and
        // token.
        val (r, ok) = login("OL-DRV-1234", "135790")
        assertEquals(200, r.status)
        assertEquals(listOf("Dana Whitfield", "Truck 1234", "OL-DRV-1234"), ok!!.profile.let { listOf(it.name, it.vehicle, it.accessCode) })
        assertTrue(ok.token.isNotEmpty()); assertFalse(ok.pinChanged)
        // A known code with a wrong PIN gets 401, while this other code with its own PIN gets 403,
        // a different refusal.
        assertEquals(401, login("OL-DRV-4402", "000000").first.status)
        assertEquals(403, login("OL-DRV-9001", "902468").first.status)
        // Together with the earlier wrong attempt, these bring the failures to 29.
        repeat(28) { login("OL-DRV-4402", "000000") }
        val locked = login("OL-DRV-4402", "000000")   // the thirtieth wrong PIN locks
        assertEquals(423, locked.first.status); assertNull(locked.second)
        // Once the account is locked, even the correct PIN gets 423.
        assertEquals(423, login("OL-DRV-4402", "482913").first.status)
    }

    @Test fun boardAndAcceptOutcomes() = runBlocking {
        val marcus = client("OL-DRV-4402", "482913")
        // board() pairs the reply with the parsed board: open loads and the driver's own jobs.
        val board = marcus.board().second!!
        assertTrue(board.open.any { it.id == "LD-1001" }); assertTrue(board.jobs.isEmpty())
        val job = (marcus.accept("LD-1001") as AcceptOutcome.Accepted).job
        // Accepting load LD-1001 creates delivery DLV-1001, which then shows among the driver's
        // jobs.
        assertEquals("DLV-1001" to "LD-1001", job.id to job.load?.id)
        assertEquals(listOf("DLV-1001"), marcus.board().second!!.jobs.map { it.id })
        // A second accept while a job is still open is Blocked, and the message names that job.
        assertTrue((marcus.accept("LD-1002") as AcceptOutcome.Blocked).message.contains("DLV-1001"))
        // Another driver accepting the same load gets Taken.
        assertTrue((client("OL-DRV-2210", "640218").accept("LD-1001") as AcceptOutcome.Taken).message.isNotEmpty())
        assertEquals(AcceptOutcome.Unauthorized, stranger().accept("LD-1003"))
        assertEquals(401, stranger().board().first.status)
    }

    @Test fun outboxMergesRetriesAndSendsOnce() = runBlocking {
        var expired = 0
        // The outbox starts with an unknown-token client, so its first flush takes the
        // unauthorized path.
        val box = Outbox().apply { client = stranger(); onUnauthorized = { expired++ } }
        box.enqueue(OutboxEntry.Kind.TELEMETRY, "DLV-1001 · konum", "telemetry · %10", mapOf("delivery" to "DLV-1001", "prog" to "10"))
        box.enqueue(OutboxEntry.Kind.TELEMETRY, "DLV-1001 · konum", "telemetry · %20", mapOf("delivery" to "DLV-1001", "prog" to "20"))
        box.enqueue(OutboxEntry.Kind.AUDIT, "otomatik kilit", "", mapOf("event" to "otomatik kilit"))
        // The two telemetry entries with the same title merge into one entry counting 2, while the
        // audit entry stays separate.
        assertEquals(listOf(2, 1), box.entries.map { it.count })
        box.flush(online = true)   // token refused: nothing is lost, everything waits for a retry
        // The callback fires once even though both entries failed, and the server stored nothing.
        assertEquals(1, expired); assertEquals(2, box.failedCount); assertTrue(server.entries.isEmpty())
        // Port 0 picks a free local port, and the socket accepts the connection without ever
        // replying, so the flush is cancelled mid-request.
        ServerSocket(0).use { silent ->   // a sync cancelled while it waits for the server: later flushes still send
            box.client = APIClient("http://127.0.0.1:${silent.localPort}", "tok", "OL-DRV-4402")
            val sync = launch(Dispatchers.IO) { box.flush(online = true) }
            // accept() returns once the flush has connected, which is when the coroutine gets
            // cancelled; join waits for it to end.
            silent.accept().use { sync.cancel() }; sync.join()
        }
        box.client = client("OL-DRV-4402", "482913")
        box.flush(online = true)
        assertEquals(0, box.pendingCount)
        val telemetry = server.entries.getValue(box.entries[0].id)
        // The merged entry arrives with count 2 and the payload of the first enqueue, prog 10
        // rather than the later 20.
        assertEquals(2, telemetry.getInt("count")); assertEquals("10", telemetry.getJSONObject("payload").getString("prog"))
        // The same entries sent again (a lost reply): the server keeps one copy, the app counts them as sent.
        val again = Outbox().apply { client = box.client; restore(box.entries.map { it.copy(state = OutboxEntry.State.FAILED) }, emptyList()) }
        again.flush(online = true)
        // The server still holds two entries, and the repeat flush clears the queue.
        assertEquals(2, server.entries.size); assertEquals(0, again.pendingCount)
    }

    @Test fun photoUploadIsStoredUnderItsTagAndRetried() = runBlocking {
        val f = File.createTempFile("pod", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)); deleteOnExit() }
        val box = Outbox().apply { client = stranger() }
        box.enqueueUpload(f.name, "pod-DLV-1001-1", "image/jpeg")
        // The lambda maps the stored file name back to a file in the temp directory.
        box.flushUploads(online = true) { File(f.parentFile, it) }
        // A refused upload stays queued with one attempt counted.
        assertEquals(1, box.pendingUploads.single().attempts)
        box.client = client("OL-DRV-4402", "482913")
        box.flushUploads(online = true) { File(f.parentFile, it) }
        assertTrue(box.pendingUploads.isEmpty())
        // The server keeps the uploaded bytes under the tag, compared byte for byte with the file.
        assertArrayEquals(f.readBytes(), server.photos["pod-DLV-1001-1"])
    }

    @Test fun registrationIsApprovedWithCodeAndTemporaryPin() = runBlocking {
        // A minimal draft holding a name and one document key.
        val draft = RegisterDraft(personal = RegisterDraft.Personal(firstName = "Ana", lastName = "Cruz"), docs = mapOf("cdl_front" to "cdl.jpg"))
        val sub = RegisterAPI.submit(server.baseURL, RegisterPayload.build(draft, "", 0L)).getOrThrow()
        // Right after submission the status is SUBMITTED; after the document upload it becomes
        // REVIEW and lists the uploaded key.
        assertEquals(RegisterStatus.Kind.SUBMITTED, RegisterAPI.status(server.baseURL, sub.token).getOrThrow().kind)
        RegisterAPI.uploadDoc(server.baseURL, sub.token, "cdl_front", "AAAA").getOrThrow()
        assertEquals(RegisterStatus.Kind.REVIEW to listOf("cdl_front"), RegisterAPI.status(server.baseURL, sub.token).getOrThrow().let { it.kind to it.docs })
        // Approving by id makes status return an access code and a six-character temporary PIN.
        server.approve(sub.id)
        val st = RegisterAPI.status(server.baseURL, sub.token).getOrThrow()
        assertEquals(RegisterStatus.Kind.APPROVED, st.kind); assertEquals(6, st.tempPin!!.length)
        val first = login(st.code!!, st.tempPin!!).second!!   // the new driver signs in and must change the PIN
        assertEquals("Ana Cruz", first.profile.name); assertFalse(first.pinChanged)
        // An unknown token fails with a RegisterException whose failure is Unauthorized.
        val bad = RegisterAPI.status(server.baseURL, "reg-unknown").exceptionOrNull() as RegisterAPI.RegisterException
        assertEquals(RegisterAPI.Failure.Unauthorized, bad.failure)
    }

    @Test fun navRouteRelaxesAndReportsErrors() = runBlocking {
        NavConfig.baseURL = server.baseURL
        val o = Demo.origin; val s = NavSettings()
        val ok = NavClient.route(o.lat, o.lon, 40.7262, -74.1420, s, Lang.EN) as NavRouteOutcome.Ok
        assertEquals(Relax.STRICT, ok.relax)
        // The route to the fixed destination must have more than two points, measure 15 to 25 km
        // and end on a maneuver of type 4.
        assertTrue(ok.route.points.size > 2 && ok.route.distanceM in 15_000.0..25_000.0 && ok.route.maneuvers.last().type == 4)
        val relaxed = mutableListOf<Relax>()   // a truck too tall for the strict rules: retried without restrictions
        // The callback receives each relaxation tried; a 4.8 m truck height fails the strict pass,
        // so exactly IGNORE_RESTRICTIONS is reported.
        assertEquals(Relax.IGNORE_RESTRICTIONS, (NavClient.route(o.lat, o.lon, 40.7262, -74.1420, s.copy(heightM = 4.8), Lang.EN) { relaxed += it } as NavRouteOutcome.Ok).relax)
        assertEquals(listOf(Relax.IGNORE_RESTRICTIONS), relaxed)
        // With relaxOnFail off, the same request fails instead.
        val tall = NavClient.route(o.lat, o.lon, 40.7262, -74.1420, s.copy(heightM = 4.8, relaxOnFail = false), Lang.EN) as NavRouteOutcome.Failed
        assertFalse(tall.message, NavErrorText.isCoverageMessage(tall.message))   // no legal path is not "outside the map"
        // A destination at 51.5, -0.12 lies outside the routed area and yields a coverage message.
        val off = NavClient.route(o.lat, o.lon, 51.5, -0.12, s, Lang.EN) as NavRouteOutcome.Failed
        assertTrue(off.message, NavErrorText.isCoverageMessage(off.message))
        // Nothing listens on loopback port 1, so the request fails and the message starts with the
        // offline text.
        NavConfig.baseURL = "http://127.0.0.1:1"
        assertTrue((NavClient.route(o.lat, o.lon, 40.7262, -74.1420, s, Lang.EN) as NavRouteOutcome.Failed).message.startsWith(NavErrorText.offline))
    }
}
