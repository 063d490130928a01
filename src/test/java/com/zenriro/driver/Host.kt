package com.zenriro.driver

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.awaitCancellation
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.internal.BarcodeRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.text.internal.TextRegistrar
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.MainActivity
import com.zenriro.driver.data.DriverConfig
import com.zenriro.driver.data.DriverSnapshot
import com.zenriro.driver.data.DriverStore
import com.zenriro.driver.domain.NavConfig
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.zenriro.driver.stubs.StubServer
import java.io.File
import java.time.Duration

/**
 * The app as the program joins it, for tests and the start command: the stand-in server on this machine,
 * the app's saved server setting pointed at it, MainActivity under Robolectric, and a driver's hands
 * (tap a text, type, back, wait) on the Compose semantics tree.
 */
class Host(val server: StubServer = StubServer().also { it.start() }) {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app: DriverState get() = MainActivity::class.java.getDeclaredField("app").apply { isAccessible = true }.get(activity) as DriverState

    /** Saves the app's settings with the server address (and the routing server) on this machine. */
    fun seed(cfg: DriverConfig = DriverConfig()) {
        NavConfig.baseURL = server.baseURL
        DriverStore.save(RuntimeEnvironment.getApplication(), DriverSnapshot(cfg = cfg.copy(serverURL = server.baseURL)))
    }

    fun launch(): Host {
        // On a device ML Kit starts from a provider in the libraries' merged manifests, which Robolectric doesn't install.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication(),
            listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), BarcodeRegistrar(), TextRegistrar()))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return this
    }

    /** Runs the main looper until the app is quiet, giving background network calls real time to answer. */
    fun settle(millis: Long = 600) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Moves the app's clock on (delays, timers) without waiting for real. */
    fun advance(d: Duration) { shadowOf(Looper.getMainLooper()).idleFor(d); settle(200) }

    private fun root(v: View = activity.window.decorView): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun SemanticsNode.texts() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    private fun all(n: SemanticsNode = root()!!.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(n) + n.children.flatMap { all(it) }

    /** Every text on the screen, top to bottom. */
    fun texts(): List<String> = all().flatMap { it.texts() }.filter { it.isNotBlank() }

    fun has(text: String) = texts().any { it.contains(text) }

    fun node(text: String): SemanticsNode =
        all().firstOrNull { n -> n.texts().any { it == text } } ?: all().firstOrNull { n -> n.texts().any { it.contains(text) } }
            ?: error("no '$text' on screen: ${texts()}")

    /** A real touch (DOWN + UP) at the centre of the first node showing [text]. */
    fun tap(text: String) {
        val r = root()!!.also { it.measureAndLayoutForTest() }
        val c = node(text).boundsInRoot.center
        touch(r, listOf(c.x to c.y, c.x to c.y))
    }

    /** Types into the focused text field, or else the first one on the screen. */
    fun type(text: String) {
        val fields = all().filter { SemanticsActions.SetText in it.config }
        val f = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull() ?: error("no text field")
        f.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    fun back() { activity.onBackPressedDispatcher.onBackPressed(); settle() }

    /** Writes the screen as a PNG (Robolectric's native graphics). */
    fun shot(name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun close() { runCatching { controller.pause().stop().destroy() }; server.stop(); writes.dispose() }

    /** Taps the last node showing exactly [text] (a keypad key when the display above shows the same digit). */
    fun tapLast(text: String) {
        val n = all().lastOrNull { n -> n.texts().any { it == text } } ?: error("no '$text' on screen: ${texts()}")
        val c = n.boundsInRoot.center
        touch(root()!!, listOf(c.x to c.y, c.x to c.y))
    }

    /** Logs in through the gate's keypads: access code, then PIN. */
    fun login(code: String = "4402", pin: String = "482913"): Host {
        keys(code + pin)
        settle(1500)
        return this
    }

    /** The device's network. Robolectric's default network lacks INTERNET/VALIDATED, so the app starts offline;
     *  this sets the active network's capabilities (call before launch) and tells the registered callbacks. */
    fun network(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)!!
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).run {
            addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.toList().forEach { if (on) it.onAvailable(cm.activeNetwork!!) else it.onLost(cm.activeNetwork!!) }
        if (::controller.isInitialized) settle()
    }

    /** A restart: the activity is closed (state saved) and a new one launched against the same server. */
    fun restart(): Host { controller.pause().stop().destroy(); return launch() }

    /** Scrolls the nearest scrolling parent so that the node showing [text] sits in its middle. */
    fun reveal(text: String) { root()!!.measureAndLayoutForTest(); scrollToMiddle(node(text)); settle(200) }

    /** Scrolls the nearest scrolling parent of [n] so that [n] sits in its middle; false when none scrolls. */
    private fun scrollToMiddle(n: SemanticsNode): Boolean {
        val s = generateSequence(n.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return false
        // positionInRoot, not boundsInRoot: bounds are clipped to the parent, so a node out of view has none.
        s.config[SemanticsActions.ScrollBy].action!!(0f, n.positionInRoot.y + n.size.height / 2 - s.boundsInRoot.center.y)
        return true
    }

    /** A touch [dp] above the centre of the node showing [text]: a stroke left to right when [stroke], else a tap (a control with no text). */
    fun touchAbove(text: String, dp: Float, stroke: Boolean = false) {
        val r = root()!!.also { it.measureAndLayoutForTest() }
        val y = node(text).boundsInRoot.center.y - dp * activity.resources.displayMetrics.density
        val w = r.view.width
        touch(r, (if (stroke) (0..6).map { w * (0.3f + it * 0.06f) } else listOf(w / 2f, w / 2f)).map { it to y })
    }

    /** Types into the [i]th text field of the topmost window (a dialog). */
    fun dialogType(i: Int, text: String) {
        nodes(roots().first()).filter { SemanticsActions.SetText in it.config }[i].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle(200)
    }

    /** Taps each character of [text] on the last node showing it (the keypad), after laying the screen out:
     *  Robolectric never draws, and Compose lays out a changed screen on draw, so bounds can be a screen old. */
    fun keys(text: String) = text.forEach { root()!!.measureAndLayoutForTest(); tapLast(it.toString()) }

    /** [texts] after laying the screen out (see [keys]): a lazy list composes its rows only on layout. */
    fun screen(): List<String> { root()!!.measureAndLayoutForTest(); return texts() }

    /** Compose's main dispatcher lives as long as the process, but Robolectric empties the main looper after each
     *  test: its "frame / trampoline already scheduled" flags would stay set, and no later test's screen would recompose.
     *  Its main-thread dispatcher and snapshot observer are made once per JVM, on the first test's Choreographer
     *  (robolectric#9043): each Host gets window recomposers on a fresh dispatcher, and snapshot writes applied. An
     *  endless animation (the text cursor's blink) would keep Robolectric's looper busy forever: it waits instead. */
    private val writes: ObserverHandle
    init {
        val d = AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]!!
        d.javaClass.declaredFields.filter { it.type == java.lang.Boolean.TYPE }.forEach { it.isAccessible = true; it.setBoolean(d, false) }
        @Suppress("UNCHECKED_CAST")
        val tl = AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<CoroutineContext>
        tl.remove(); val ui = tl.get() + object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
        }
        @OptIn(InternalComposeUiApi::class)
        WindowRecomposerPolicy.setFactory(object : WindowRecomposerFactory {
            override fun createRecomposer(windowRootView: View) = windowRootView.createLifecycleAwareWindowRecomposer(ui)
        })
        val h = Handler(Looper.getMainLooper()); val posted = AtomicBoolean()
        writes = Snapshot.registerGlobalWriteObserver { if (posted.compareAndSet(false, true)) h.post { posted.set(false); Snapshot.sendApplyNotifications() } }
    }

    // ── a driver's hands in every window (dialogs and menus too), scrolling to what is asked for ──
    /** The Compose roots of every window, the topmost first. */
    fun roots(): List<ViewRootForTest> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<*>
        return views.reversed().mapNotNull { root(it as View) }
    }
    fun nodes(r: ViewRootForTest): List<SemanticsNode> = all(r.semanticsOwner.unmergedRootSemanticsNode)
    private fun SemanticsNode.says(text: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }

    /** The texts of each window above the screen (dialogs, menus), the topmost first. */
    fun windows(): List<List<String>> = roots().filter { it.view.rootView !== activity.window.decorView }
        .map { r -> nodes(r).flatMap { it.texts() }.filter { it.isNotBlank() } }

    /** The topmost window's node showing [text] (else containing it), scrolled to the middle of its list (laid out first: Robolectric never draws). */
    fun locate(text: String): Pair<ViewRootForTest, SemanticsNode> {
        val (r, n) = listOf<(SemanticsNode) -> Boolean>({ it.says(text) }, { n -> n.texts().any { text in it } }).firstNotNullOfOrNull { m ->
            roots().firstNotNullOfOrNull { r -> r.measureAndLayoutForTest(); nodes(r).firstOrNull(m)?.let { r to it } }
        } ?: error("no '$text' on the screen or above it")
        if (scrollToMiddle(n)) { advance(Duration.ofMillis(800)); r.measureAndLayoutForTest() }   // the scroll is animated
        return r to nodes(r).first { it.id == n.id }
    }

    /** A finger on [r] along [path] (pixels in that window): down, moves, up. */
    fun touch(r: ViewRootForTest, path: List<Pair<Float, Float>>) {
        val t = SystemClock.uptimeMillis()
        path.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; path.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            MotionEvent.obtain(t, t + 20L * i, action, x, y, 0).also { r.view.dispatchTouchEvent(it) }.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        settle()
    }

    /** Taps [text] in the topmost window that shows it, scrolled into view. */
    fun pick(text: String) = locate(text).let { (r, n) -> val c = n.boundsInRoot.center; touch(r, listOf(c.x to c.y, c.x to c.y)) }

    /** A stroke across the node showing [text] (a signature pad's hint). */
    fun draw(text: String) = locate(text).let { (r, n) ->
        val c = n.boundsInRoot.center; touch(r, (0..12).map { c.x - 100f + 16f * it to c.y + 4f * it })
    }

    /** Types into the first text field at or after the node showing [label] (else containing it), the topmost window first. */
    fun fill(label: String, value: String) {
        val all = listOf<(SemanticsNode) -> Boolean>({ it.says(label) }, { n -> n.texts().any { label in it } }).firstNotNullOfOrNull { m ->
            roots().map { nodes(it) }.firstOrNull { l -> l.any(m) }?.let { l -> l.drop(l.indexOfFirst(m)) }
        } ?: error("no '$label' on the screen or above it")
        (all.firstOrNull { SemanticsActions.SetText in it.config } ?: error("no text field at or after '$label'"))
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle(100)
    }

    /** A GPS fix from the device's location manager (its provider on), then a second of the app's clock. */
    fun gps(lat: Double, lon: Double) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); accuracy = 5f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        advance(Duration.ofMillis(1100))
    }

    /** The camera (into the file it was handed) or the photo picker answers the app's last request with a small JPEG. */
    fun answer() {
        val ctx = RuntimeEnvironment.getApplication()
        val asked = shadowOf(activity).nextStartedActivityForResult ?: error("nothing was asked of the camera or the picker")
        @Suppress("DEPRECATION") val out = asked.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val jpeg = if (out != null) File(File(ctx.cacheDir, "register"), out.lastPathSegment!!) else File(ctx.cacheDir, "picked.jpg")
        jpeg.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, if (out != null) null else Intent().setData(Uri.fromFile(jpeg)))
        settle()
    }
}
