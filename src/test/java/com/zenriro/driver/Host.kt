package com.zenriro.driver

import android.app.Activity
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
        val r = root()!!
        val c = node(text).boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(t, t + 10, action, c.x, c.y, 0).also { r.view.dispatchTouchEvent(it) }.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        settle()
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

    fun close() { runCatching { controller.pause().stop().destroy() }; server.stop() }
}
