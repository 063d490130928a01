/*
 * Drives the device settings screen through the Host harness. Changed settings must take effect at
 * once and survive a restart. Location permissions are asked at launch and again from the settings
 * row. The kiosk must relaunch the app only when it is left unexpectedly. settings() seeds, logs
 * in and opens Advanced settings, and gpsInterval() reads the interval of the last GPS request
 * recorded by Robolectric's LocationManager shadow.
 */
package com.zenriro.driver

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import android.app.KeyguardManager
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DeviceConfig
import com.zenriro.driver.app.Kiosk
import com.zenriro.driver.app.MainActivity
import com.zenriro.driver.app.Permissions
import com.zenriro.driver.app.theme.Typo
import com.zenriro.driver.domain.OutboxEntry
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsJobsTest {
    private val host = Host()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val lm get() = ctx.getSystemService(LocationManager::class.java)
    @After fun close() = host.close()

    private fun settings(code: String = "4402", pin: String = "482913") {
        host.seed(); host.network(true); host.launch().login(code, pin)
        host.tap("Device"); host.tap("Advanced settings")
    }
    private fun gpsInterval() = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).last().intervalMillis

    @Test fun settingsTakeEffectAndSurviveARestart() {
        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION)
        settings()
        assertTrue(host.has("Marcus Reed") && host.has("Truck 4402") && host.has("TRUCK PROFILE AND ROUTE"))
        // Picks one option per setting; Glove mode and Audit log are toggles that end up off, as
        // the check after the restart shows.
        for (t in listOf("Sygic", "60 s", "30 dBm", "L", "Glove mode", "1 min", "Audit log")) host.pick(t)
        val app = host.app
        assertFalse(app.cfg.inAppNav)
        // The 60 s choice re-requests GPS updates at 60 000 ms.
        assertEquals(60_000L, gpsInterval())
        // The 30 dBm choice is stored in the device config as power 33.
        assertEquals(33, DeviceConfig.load(ctx).a7Power)
        assertEquals(1.12f, Typo.bodyScale)
        assertEquals(44.dp, app.hit.touchTarget)
        assertEquals(1, app.cfg.lockMinutes)
        app.auditEvent("x")
        // With the audit log off, an audit event adds nothing to the outbox.
        assertTrue(app.outbox.entries.none { it.kind == OutboxEntry.Kind.AUDIT })
        host.back()
        assertTrue(host.has("Advanced settings"))   // Back → device screen

        // The font scale is static and would survive into the next activity, so resetting it shows
        // that the restart reloads 1.12 from the saved settings.
        Typo.bodyScale = 1f
        val cfg = host.restart().app.cfg
        assertEquals(listOf(1, 2, 1, 2), listOf(cfg.navEngine, cfg.telemetry, cfg.lockMinutes, cfg.fontSz))
        assertFalse(cfg.glove || cfg.auditLog)
        assertEquals(1.12f, Typo.bodyScale)
        assertEquals(60_000L, gpsInterval())
    }

    @Test fun permissionsAskedAtStartAndAgainFromTheSettingsRow() {
        host.seed(); host.network(true); host.launch()
        // The first launch asks for fine and coarse location, notifications and both Bluetooth
        // permissions in a single request.
        val first = shadowOf(host.activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, "android.permission.POST_NOTIFICATIONS",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"), first.requestedPermissions.toList())
        // All five are answered with -1, PERMISSION_DENIED, so the settings row has to ask again.
        host.activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, IntArray(5) { -1 })
        host.login(); host.tap("Device"); host.tap("Advanced settings")

        // Bir kez reddedildi: "Aç" sistem penceresini yeniden açar.
        shadowOf(ctx.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        host.pick("Turn on")
        val again = shadowOf(host.activity).lastRequestedPermission
        // With a rationale allowed, Turn on asks again for the two location permissions only.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), again.requestedPermissions.toList())

        // Arka planda konum uygulamanın sistem ayarında verilir; dönüşte (onResume) satır izni yeniden okur.
        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION); host.controller.pause().resume(); host.settle()
        // Emptying the started-activity queue first means the next started activity is the one
        // this tap launches.
        shadowOf(ctx).clearNextStartedActivities(); host.pick("Turn on")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(ctx).nextStartedActivity.action)
        shadowOf(ctx).grantPermissions(ACCESS_BACKGROUND_LOCATION); host.controller.pause().resume(); host.settle()
        assertTrue(host.texts().toString(), host.has("granted") && host.has("Always"))
    }

    @Test fun kioskBringsTheAppBackOnlyAfterAnUnplannedLeave() {
        // Kiosk caches a value in a static field; clearing it by reflection at the start and end
        // keeps this test independent of the others.
        val cached = Kiosk::class.java.getDeclaredField("cached").apply { isAccessible = true }
        cached.set(null, null)
        // The package is installed before launch so that the first leave() sees the app started
        // again.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.hmdm.launcher" })
        host.seed(); host.launch(); host.advance(Duration.ofSeconds(4))
        // leave runs an optional setup, pauses and stops the activity, and waits 500 ms. It
        // reports whether MainActivity was started again, then restarts the activity and lets it
        // settle.
        fun leave(before: () -> Unit = {}): Boolean {
            shadowOf(ctx).clearNextStartedActivities()
            before(); host.controller.pause().stop(); host.advance(Duration.ofMillis(500))
            val back = shadowOf(ctx).nextStartedActivity?.component?.className == MainActivity::class.java.name
            host.controller.restart().resume(); host.advance(Duration.ofSeconds(4))
            return back
        }
        val pm = shadowOf(ctx.getSystemService(PowerManager::class.java))
        val km = shadowOf(ctx.getSystemService(KeyguardManager::class.java))
        val am = ctx.getSystemService(AudioManager::class.java)!!
        // A plain leave brings the app back.
        assertTrue(leave())
        // Opening the app's settings counts as a planned leave; the activity it starts is cleared
        // so that only a relaunch would count.
        assertFalse(leave { Permissions.openAppSettings(host.activity); shadowOf(ctx).clearNextStartedActivities() })
        // Screen off, keyguard locked and an ongoing call each count as planned leaves, and each
        // state is restored afterwards.
        assertFalse(leave { pm.setIsInteractive(false) }); pm.setIsInteractive(true)
        assertFalse(leave { km.setKeyguardLocked(true) }); km.setKeyguardLocked(false)
        assertFalse(leave { am.mode = AudioManager.MODE_IN_CALL }); am.mode = AudioManager.MODE_NORMAL
        cached.set(null, null)
    }
}
