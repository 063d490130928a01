package com.zenriro.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.zenriro.driver.data.PhotoStore
import com.zenriro.driver.data.RegisterStore
import com.zenriro.driver.domain.RegDocKind
import com.zenriro.driver.domain.RegisterDraft
import com.zenriro.driver.domain.RegisterRules
import com.zenriro.driver.domain.SigPoint
import com.zenriro.driver.features.register.RegisterModel
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.awaitCancellation
import kotlin.coroutines.CoroutineContext

@RunWith(RobolectricTestRunner::class)
class RegisterJobsTest {
    private val host = Host()
    private val ctx get() = RuntimeEnvironment.getApplication()
    @After fun close() { host.close(); writes?.dispose() }

    /** Compose's main-thread dispatcher and snapshot observer are made once per JVM, on the first test's Choreographer
     *  (robolectric#9043): each test gets window recomposers on a fresh dispatcher, and snapshot writes applied. An
     *  endless animation (the text cursor's blink) would keep Robolectric's looper busy forever: it waits instead. */
    private var writes: ObserverHandle? = null
    @OptIn(InternalComposeUiApi::class)
    @Before fun freshCompose() {
        @Suppress("UNCHECKED_CAST")
        val tl = AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<CoroutineContext>
        tl.remove(); val ui = tl.get() + object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        }
        WindowRecomposerPolicy.setFactory(object : WindowRecomposerFactory {
            override fun createRecomposer(windowRootView: View) = windowRootView.createLifecycleAwareWindowRecomposer(ui)
        })
        val h = Handler(Looper.getMainLooper()); val posted = AtomicBoolean()
        writes = Snapshot.registerGlobalWriteObserver { if (posted.compareAndSet(false, true)) h.post { posted.set(false); Snapshot.sendApplyNotifications() } }
    }

    @Test fun wizardFillsEightStepsAndSubmitsTheApplication() {
        host.seed(); host.network(true); host.launch()
        press("New driver registration")
        press("Continue")
        assertTrue(host.texts().toString(), host.has("step 1 / 8") && host.has("First name is required"))
        mapOf("Name" to "Ana", "Last name" to "Reyes", "Last 4 of SSN" to "1234", "Mobile phone" to "(201) 555-0142",
            "Email" to "ana@example.com", "Street address" to "1 Main St", "City" to "Newark", "ZIP" to "07105",
            "Full name" to "Luis Reyes", "Phone" to "201 555 0199").forEach { (label, v) -> fill(label, v) }
        press("Year"); press("1990")
        press("Select"); press("NJ")
        press("Continue")
        assertTrue(host.texts().toString(), host.has("step 2 / 8"))

        // The draft outlives the app; steps 2-4 go into it as their screens would put them.
        host.controller.pause().stop().destroy()
        val saved = RegisterStore.loadDraft(ctx)!!
        assertEquals(1990, Calendar.getInstance().apply { timeInMillis = saved.personal.dob!! }.get(Calendar.YEAR))
        RegisterStore.saveDraft(ctx, full(4).let { it.copy(personal = saved.personal, employment = emptyList(), vehicle = RegisterDraft.Vehicle(),
            signature = emptyList(), agreed = false, docs = it.docs - RegDocKind.SELFIE.wire) })
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        host.launch()
        press("New driver registration")
        press("Continue")
        assertTrue(host.texts().toString(), host.has("step 5 / 8") && host.has("Enter at least one employer"))
        press("Add employer"); press("Add employer")
        press("Remove this employer")
        assertEquals(1, host.texts().count { it == "Remove this employer" })
        fill("Employer", "Acme Freight")
        press("Year"); press("${Calendar.getInstance().get(Calendar.YEAR) - 4}")
        assertTrue(host.texts().toString(), "36" in host.texts() && !host.has("Explanation for the uncovered months"))
        press("Continue")
        fill("Unit number", "7731")
        assertTrue(host.texts().toString(), host.has("step 6 / 8") && host.has("OL-DRV-7731"))
        press("Continue")
        assertTrue(host.texts().toString(), host.has("step 7 / 8") && host.has("3 / 4 documents"))

        // Documents: remove one, shoot it again with the camera, pick the last one from the gallery.
        press("CDL back"); press("Delete photo")
        press("Continue")
        assertTrue(host.texts().toString(), host.has("2 / 4 documents") && host.has("Missing document: CDL back"))
        press("CDL back"); press("Camera"); answer(camera = true)
        press("Portrait / selfie"); press("Pick from gallery"); answer(camera = false)
        assertTrue(host.texts().toString(), host.has("4 / 4 documents") && host.has("KB · tap: replace"))
        press("Continue")

        press("I have read and accept"); draw("Sign with your finger")
        assertTrue(host.texts().toString(), host.has("step 8 / 8") && host.has("Signature captured"))
        host.network(false); press("Submit application")
        assertTrue(host.texts().toString(), host.has("You are offline") && host.server.applications.isEmpty())
        host.network(true); press("Submit application"); until { host.has("4 / 4 uploaded") }
        val a = host.server.applications.values.single()
        assertEquals("Acme Freight", a.body.getJSONArray("employment").getJSONObject(0).getString("employer"))
        assertTrue(host.texts().toString(), host.has("APPLICATION STATUS") && host.has("4 / 4 uploaded"))
        assertEquals(4, a.docs.size)
    }

    @Test fun statusShowsTheApprovalAndSignsInWithTheTemporaryPin() {
        host.seed(); submitted()
        assertTrue(host.texts().toString(), host.has("Application received") && host.has("4 / 4 uploaded"))
        val a = host.server.approve(pin = "917364")!!
        host.controller.pause().resume(); until { host.has("Approved") }   // back in the foreground: asked again
        assertTrue(host.texts().toString(), host.has("Approved") && host.has(a.code) && host.has("917364"))
        press("Sign in")
        host.keys("917364"); until { host.app.authed }
        assertTrue(host.texts().toString(), host.app.authed && host.app.accessCode == a.code)
    }

    @Test fun statusShowsARejectionAndAnUnknownTokenStartsOver() {
        host.seed(); submitted()
        host.server.reject(note = "CDL photo unreadable")
        host.controller.pause().resume(); until { host.has("Rejected") }
        assertTrue(host.texts().toString(), host.has("Rejected") && host.has("CDL photo unreadable"))
        host.server.applications.clear()
        host.controller.pause().resume(); until { host.has("Invalid application token") }
        assertTrue(host.texts().toString(), host.has("Invalid application token") && host.has("Sign in with a different account"))
        press("Start over")
        assertTrue(host.texts().toString(), !host.has("Application status") && RegisterStore.loadDraft(ctx) == null)
        press("New driver registration")
        assertTrue(host.texts().toString(), host.has("step 1 / 8"))
    }

    @Test fun stepRulesHoldContinueAndForwardJumps() {
        val m = RegisterModel(ctx)
        m.next()
        assertTrue(m.step == 0 && m.showErrors && "Ad gerekli" in m.errors)
        val y = Calendar.getInstance().get(Calendar.YEAR)
        m.update { full(4).copy(employment = listOf(RegisterDraft.Employer(employer = "Acme", from = RegisterRules.ym(y - 1, 1)))) }
        m.next()
        assertTrue(m.errors.toString(), m.step == 4 && m.errors.single().startsWith("Son 36 ayın"))
        m.update { it.copy(employmentGapNote = "school") }; m.next()
        m.vehicle { it.copy(ownerOperator = true, unit = "77") }
        assertTrue(m.errors.toString(), m.step == 5 && "Araç numarası 4 hane olmalı" in m.errors && "VIN 17 karakter olmalı" in m.errors)
        m.jump(7); assertEquals(5, m.step)
        m.jump(1); assertEquals(1, m.step)
        // An owner-operator owes the truck's papers too; the W-9 stays optional.
        assertEquals(listOf("Eksik belge: Sigorta belgesi, Araç ruhsatı, Yıllık DOT muayenesi"), RegisterRules.errors(m.draft, 6))
    }

    /** A finished draft is sent from the wizard's last step; the status screen opens. */
    private fun submitted() {
        RegisterStore.saveDraft(ctx, full(7)); host.network(true); host.launch()
        press("New driver registration"); press("Submit application"); until { host.has("4 / 4 uploaded") }
    }

    /** Lets the stand-in server answer, up to 10 s. */
    private fun until(done: () -> Boolean) { repeat(50) { if (done()) return; host.settle(200) } }

    // ── the draft a finished wizard leaves, photos included ─────────────────
    private fun full(step: Int): RegisterDraft {
        val day = 86_400_000L; val now = System.currentTimeMillis(); val y = Calendar.getInstance().get(Calendar.YEAR)
        fun photo(k: RegDocKind) = k.wire to PhotoStore.saveJPEG(ctx, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "reg-${k.wire}")
        return RegisterDraft(step = step,
            personal = RegisterDraft.Personal("Ana", "Reyes", now - 30 * 365 * day, "2015550142", "ana@example.com",
                "1 Main St", "Newark", "NJ", "07105", "Luis Reyes", "2015550199", "1234"),
            cdl = RegisterDraft.CDL("D1234567", "NJ", "A", issued = now - 900 * day, expires = now + 900 * day),
            medical = RegisterDraft.Medical(now + 300 * day, "Dr. Lee", "1234567890"),
            compliance = RegisterDraft.Compliance(true, true, true, true, true),
            employment = listOf(RegisterDraft.Employer(employer = "Acme Freight", from = RegisterRules.ym(y - 4, 1))),
            vehicle = RegisterDraft.Vehicle(unit = "7731"),
            docs = mapOf(photo(RegDocKind.CDL_FRONT), photo(RegDocKind.CDL_BACK), photo(RegDocKind.MEDICAL), photo(RegDocKind.SELFIE)),
            signature = listOf(listOf(SigPoint(0.1, 0.2), SigPoint(0.8, 0.6))), agreed = true)
    }

    // ── a driver's hands in every window (dialogs and menus too), scrolling to what is asked for ──
    private fun roots(): List<ViewRootForTest> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<*>
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { p -> (0 until p.childCount).firstNotNullOfOrNull { find(p.getChildAt(it)) } }
        return views.reversed().mapNotNull { find(it as View) }
    }
    private fun nodes(r: ViewRootForTest): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(r.semanticsOwner.unmergedRootSemanticsNode)
    }
    private fun SemanticsNode.says(text: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }

    /** The topmost window's node showing [text], scrolled to the middle of its list (laid out first: Robolectric never draws). */
    private fun locate(text: String): Pair<ViewRootForTest, SemanticsNode> {
        val r = roots().firstOrNull { r -> nodes(r).any { it.says(text) } } ?: error("no '$text' on screen: ${host.texts()}")
        r.measureAndLayoutForTest()
        val n = nodes(r).first { it.says(text) }
        generateSequence(n.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }?.let { s ->
            s.config[SemanticsActions.ScrollBy].action!!(0f, n.positionInRoot.y + n.size.height / 2 - s.boundsInRoot.center.y)
            host.advance(Duration.ofMillis(800)); r.measureAndLayoutForTest()   // the scroll is animated
        }
        return r to nodes(r).first { it.id == n.id }
    }

    private fun touch(r: ViewRootForTest, path: List<Pair<Float, Float>>) {
        val t = SystemClock.uptimeMillis()
        path.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; path.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            MotionEvent.obtain(t, t + 20L * i, action, x, y, 0).also { r.view.dispatchTouchEvent(it) }.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        host.settle()
    }

    private fun press(text: String) = locate(text).let { (r, n) -> val c = n.boundsInRoot.center; touch(r, listOf(c.x to c.y, c.x to c.y)) }

    private fun draw(text: String) = locate(text).let { (r, n) ->
        val c = n.boundsInRoot.center; touch(r, (0..12).map { c.x - 100f + 16f * it to c.y + 4f * it })
    }

    /** Types into the field under [label]. */
    private fun fill(label: String, value: String) {
        val all = roots().map { nodes(it) }.first { l -> l.any { it.says(label) } }
        all.drop(all.indexOfFirst { it.says(label) }).first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        host.settle(100)
    }

    /** The camera (into the file it was handed) or the photo picker answers with a small JPEG. */
    private fun answer(camera: Boolean) {
        val asked = shadowOf(host.activity).nextStartedActivityForResult ?: error("nothing was asked of the camera or the picker")
        @Suppress("DEPRECATION") val out = asked.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val jpeg = if (camera) File(File(ctx.cacheDir, "register"), out!!.lastPathSegment!!) else File(ctx.cacheDir, "picked.jpg")
        jpeg.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, if (camera) null else Intent().setData(Uri.fromFile(jpeg)))
        host.settle()
    }
}
