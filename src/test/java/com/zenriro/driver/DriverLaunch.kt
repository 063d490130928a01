package com.zenriro.driver

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ProcessLifecycleOwner
import com.gg.reader.api.dal.GClient
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.Permissions
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command (not a test: Surefire's names don't match it): starts the stand-in server, points the
 * app's server setting at it, launches MainActivity under Robolectric and reads commands from standard
 * input (the README lists them). It plays the driver's hands and the device's and the system's part:
 * permission answers, GPS, network, fingerprint, camera and picker, leaving the app, the speech engine.
 * After each command it writes a PNG of the screen under target/screens/ and prints the texts on it and in
 * any dialog or menu above it, the activities the app started, the notifications it posted and what it spoke.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DriverLaunch {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The MDM agent that Kiosk looks for, on a managed device.
        if (System.getProperty("driver.managed") == "true")
            shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.hmdm.launcher" })
        // Robolectric runs no startup provider: the process lifecycle MainActivity observes is started as Android would.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, ctx)
        val host = Host()
        println("stand-in server: ${host.server.baseURL}")
        host.seed()
        host.network(true)
        host.launch()
        var n = 0
        val seen = mutableSetOf<Notification>()
        var tts: TextToSpeech? = null
        var spoken = 0
        var settingsPage = false
        val refusals = mutableMapOf<String, Int>()
        fun show() {
            host.settle()   // the stand-in server's answers
            // The speech engine reports ready once the app has made it.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== tts }?.let {
                tts = it; spoken = 0; shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS); host.settle(200)
            }
            println("screen ${host.shot("screen-%03d".format(n++)).path}")
            host.texts().forEach { println("  | $it") }
            host.windows().forEach { w -> println("  dialog / menu above the screen:"); w.forEach { println("  ] $it") } }
            while (true) shadowOf(ctx).nextStartedActivity?.let {
                println("  started: " + listOfNotNull(it.action, it.dataString, it.component?.className).joinToString(" "))
                if (it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) settingsPage = true
            } ?: break
            shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.filter { seen.add(it) }.forEach {
                println("  notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            tts?.let { t -> shadowOf(t).spokenTextList.drop(spoken).forEach { println("  spoken: $it"); spoken++ } }
        }
        /**
         * The system's permission dialog answers the app's last request, as Android hands the answer back: after a
         * first refusal the app may ask again, after a second it may not. Else the app's page in system settings:
         * allow grants the manifest's permissions that the app lacks, and the driver comes back to the app.
         */
        fun permissions(granted: Boolean) {
            val asked = shadowOf(host.activity).nextStartedActivityForResult?.takeIf { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
            if (asked == null) {
                check(settingsPage) { "no permission request is open" }
                settingsPage = false
                // Background location ("all the time") is offered once location itself is granted, as Android's own request asks.
                val lacking = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
                    .filter { it != Manifest.permission.ACCESS_BACKGROUND_LOCATION || Permissions.hasLocation(ctx) }
                if (granted) shadowOf(ctx).grantPermissions(*lacking.toTypedArray())
                host.controller.pause().resume(); host.settle(); return
            }
            val names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            if (granted) shadowOf(ctx).grantPermissions(*names) else shadowOf(ctx).denyPermissions(*names)
            if (!granted) names.forEach { shadowOf(ctx.packageManager).setShouldShowRequestPermissionRationale(it, refusals.merge(it, 1, Int::plus) == 1) }
            shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (granted) 0 else -1 }))
            host.settle()
        }
        /** A finger along points given in dp from the screen's top-left, on the topmost window. */
        fun finger(dp: List<Float>) {
            val r = host.roots().first()
            val at = IntArray(2).also { r.view.getLocationOnScreen(it) }
            val d = host.activity.resources.displayMetrics.density
            val (a, b) = dp.chunked(2) { (x, y) -> x * d - at[0] to y * d - at[1] }.let { it.first() to it.last() }
            val moves = if (a == b) 1 else 12   // a touch is down and up in place; a swipe, a stroke of moves
            host.touch(r, (0..moves).map { i -> a.first + (b.first - a.first) * i / moves to a.second + (b.second - a.second) * i / moves })
        }
        show()
        while (true) {
            val line = readLine()?.trim() ?: break
            val (cmd, arg) = line.substringBefore(' ') to line.substringAfter(' ', "").trim()
            val nums = arg.split(' ').mapNotNull { it.toFloatOrNull() }
            runCatching {
                when (cmd) {
                    "tap" -> host.pick(arg)
                    "keys" -> host.keys(arg)
                    "type" -> host.type(arg)
                    "fill" -> host.fill(arg.substringBefore(" = "), arg.substringAfter(" = "))
                    "touch" -> finger(nums.take(2))
                    "swipe" -> finger(nums.take(4))
                    "back" -> host.back()
                    "wait" -> host.advance(Duration.ofMillis(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong()))
                    "allow", "deny" -> permissions(cmd == "allow")
                    "tags" -> GClient.field.run { clear(); addAll(List(nums[0].toInt()) { "E2000000000000000000%04X".format(it) }) }
                    "gps" -> host.gps(nums[0].toDouble(), nums[1].toDouble())
                    "net" -> host.network(arg == "on")
                    "finger" -> {
                        if (arg == "ok") ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
                        host.settle()
                    }
                    "photo" -> host.answer()
                    "home" -> {
                        val away = ((nums.firstOrNull() ?: 1f) * 1000).toLong()
                        host.controller.pause().stop(); host.advance(Duration.ofMillis(away))
                        // The app times its stay in the background by the wall clock, which Robolectric's clock doesn't move: it is set back by the stay.
                        DriverState::class.java.getDeclaredField("backgroundedAt").apply { isAccessible = true }
                            .let { f -> (f.get(host.app) as Long?)?.let { f.set(host.app, it - away) } }
                        host.controller.restart().resume(); host.settle()
                    }
                    "restart" -> host.restart()
                    "quit" -> { host.close(); return }
                    else -> println("commands: tap TEXT | keys DIGITS | type TEXT | fill LABEL = TEXT | touch X Y | swipe X1 Y1 X2 Y2 | back | " +
                        "wait SECONDS | allow | deny | tags N | gps LAT LON | net on|off | finger ok|fail | photo | home SECONDS | restart | quit")
                }
            }.onFailure { println("! ${it.message}") }
            show()
        }
        host.close()
    }
}

/** `... DriverLaunchKt managed` starts on a managed device (the MDM agent installed). */
fun main(args: Array<String>) {
    System.setProperty("driver.managed", ("managed" in args).toString())
    val result = JUnitCore.runClasses(DriverLaunch::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
