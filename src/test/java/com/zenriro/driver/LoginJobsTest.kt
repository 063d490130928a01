/*
 * Drives the driver app's login gate under Robolectric on a fixed phone-sized screen, covering the
 * access code, PIN keypad, language and theme, server error texts, offline login, lockout,
 * fingerprint, auto-lock and session expiry. Each test calls start() to turn the network on, seed
 * data and launch the activity. The helpers keys, tap and signOut then operate it the way a driver
 * would. Assertions check the visible texts alongside the stores (AccessCodeStore, TokenStore,
 * PinStore) and DriverState fields, so screen and storage are verified together. close releases
 * the host after every test.
 */
package com.zenriro.driver

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.theme.DarkPalette
import com.zenriro.driver.app.theme.LightPalette
import com.zenriro.driver.app.theme.ThemeMode
import com.zenriro.driver.data.AccessCodeStore
import com.zenriro.driver.data.PinStore
import com.zenriro.driver.data.TokenStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration

/** The login gate and its security, driven on the screen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LoginJobsTest {
    /**
     * JUnit 4 builds a new instance of the class for each test method, so every test gets its own
     * Host.
     */
    private val host = Host()
    @After fun close() = host.close()

    /** The gate on a device with a working network. */
    private fun start(): Host {
        // Network and seed data are set before launch, so the first screen comes up with a
        // connection and the seeded drivers.
        host.network(true); host.seed()
        return host.launch()
    }

    /**
     * The 1500 ms settle after typing gives any server call the entry triggers time to answer
     * before the next assertion.
     */
    private fun keys(k: String) { host.keys(k); host.settle(1500) }

    /**
     * Sign out is reached through Device and Advanced settings, and the row is revealed before it
     * is tapped.
     */
    private fun signOut() { host.tap("Device"); host.reveal("Advanced settings"); host.tap("Sign out") }

    /** The colour the screen is painted with (the palette's background). */
    private fun bg(): Int {
        // Draws the whole decor view into an ARGB bitmap and samples pixel (4, 4), near the
        // top-left corner, where the test expects the background to show.
        val v = host.activity.window.decorView
        return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(4, 4)
    }

    /**
     * NATIVE graphics mode makes Robolectric actually rasterize the drawing, so bg() reads real
     * colours.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsTheGateInTheSystemLanguageAndTheTheme() {
        start()
        assertTrue(host.texts().toString(), host.has("Enter your truck number"))
        assertEquals(LightPalette.bg.toArgb(), bg())                 // AUTO, system light
        // Adding the night qualifier and restarting shows that AUTO follows the system's dark
        // setting.
        RuntimeEnvironment.setQualifiers("+night"); host.restart()
        assertEquals(DarkPalette.bg.toArgb(), bg())                  // AUTO, system dark
        // LIGHT is forced while the system is still in night mode, so an explicit theme wins over
        // the system, and a settle is enough without a restart.
        host.app.cfg = host.app.cfg.copy(theme = ThemeMode.LIGHT); host.settle()
        assertEquals(LightPalette.bg.toArgb(), bg())
    }

    @Test fun languageSwitchChangesTheTextsAndSurvivesARestart() {
        start().tap("Türkçe")
        assertTrue(host.has("Araç numaranızı girin") && host.has("Yeni sürücü kaydı") && !host.has("Enter your truck number"))
        host.restart()
        assertTrue(host.texts().toString(), host.has("Araç numaranızı girin"))
    }

    @Test fun accessCodeIsStoredAndChangeCodeClearsCodeTokenAndPin() {
        start()
        // A code that is too short is refused with the format hint and the gate still asks for a
        // code; the keypad then takes only the truck number, which is stored as OL-DRV-4402.
        assertEquals("The code must look like OL-DRV-4402 (region · role · truck).", host.app.submitAccessCode("73"))
        assertTrue(host.app.needsAccessCode)
        keys("4402")
        assertEquals("OL-DRV-4402", AccessCodeStore.read()); assertTrue(host.has("Enter your PIN"))
        keys("482913"); signOut()
        assertNotNull(TokenStore.read()); assertTrue(PinStore.isCustom())
        host.tap("Change code")
        assertNull(AccessCodeStore.read()); assertNull(TokenStore.read()); assertFalse(PinStore.isCustom())
        assertTrue(host.has("Enter your truck number"))
    }

    @Test fun firstLoginOnlineShowsTheServersProfile() {
        // Ten digits in one go: the first four (4402) are the truck number and the remaining six
        // (482913) are the PIN.
        start(); keys("4402482913")
        assertTrue(host.texts().toString(), host.has("Marcus Reed · Northwind Freight · Truck 4402"))
        // The server's token map must link the stored token to the driver's access code.
        assertEquals("OL-DRV-4402", host.server.tokens[TokenStore.read()])
        host.tap("Device")
        assertTrue(host.has("OL-DRV-4402 · Truck 4402"))
    }

    @Test fun serverRejectionsShowTheirMessagesAndALockLocksLocally() {
        // Truck 9001 gets a 403, and the server's own Turkish message is shown as received.
        start(); keys("9001902468")
        assertTrue(host.texts().toString(), host.has("Hesap kapatıldı"))           // 403, the server's text
        host.tap("Change code"); keys("2210111111")
        assertTrue(host.has("Invalid code or PIN"))                                  // 401
        // The server's failure count for OL-DRV-2210 is raised to 29, so a single further wrong
        // PIN brings the 423 lock answer.
        host.server.drivers["OL-DRV-2210"]!!.fails = 29; keys("111111")
        assertTrue(host.has("Çok fazla hatalı deneme") && host.app.isLockedOut)     // 423
        // Once locked, even another PIN is not accepted: the driver stays signed out and the typed
        // PIN is not kept.
        keys("640218")
        assertFalse(host.app.authed); assertEquals("", host.app.pin)
    }

    @Test fun offlineLoginTakesThePinOfTheLastOnlineLogin() {
        start(); keys("4402482913"); signOut()
        // With the server stopped, the only way in is the PIN from the last online login.
        host.server.stop()
        keys("482913")
        assertTrue(host.app.authed)
        // Change code has cleared the stored credentials, so an offline first login is refused
        // with the go-online hint.
        signOut(); host.tap("Change code"); keys("4402482913")
        assertFalse(host.app.authed)
        assertTrue(host.texts().toString(), host.has("The first sign-in needs a connection · go online"))
    }

    @Test fun thirtyWrongPinsLockTheKeypadUntilTheLockEnds() {
        start(); keys("4402482913"); signOut()
        host.network(false)
        repeat(29) { "111111".forEach { host.app.typePin("$it") }; host.settle(20) }
        assertFalse(host.app.isLockedOut)
        keys("111111")
        assertTrue(host.texts().toString(), host.has("Too many failed attempts · 15 min"))
        // The lock outlives a restart, and the correct PIN is refused while it lasts.
        host.restart(); keys("482913")
        assertTrue(host.app.isLockedOut); assertFalse(host.app.authed)
        // lockedUntil is moved just behind the current time, and advancing the clock 30 s lets the
        // screen drop the lock message.
        host.app.lockedUntil = System.currentTimeMillis() - 1                      // the 15 minutes have passed
        host.advance(Duration.ofSeconds(30))
        assertFalse(host.has("Too many failed attempts")); keys("482913")
        assertTrue(host.app.authed)
    }

    @Test fun fingerprintUnlocksAndItsErrorReachesTheDriver() {
        start(); keys("4402482913"); signOut()
        host.tap("Unlock with fingerprint")
        // The prompt's error text is shown to the driver, and authentication stays off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts"); host.settle()
        assertTrue(host.has("Too many attempts")); assertFalse(host.app.authed)
        host.tap("Unlock with fingerprint")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); host.settle()
        assertTrue(host.app.authed)
        // With biometric turned off in the config, neither the fingerprint button nor the earlier
        // error remains.
        signOut(); host.app.cfg = host.app.cfg.copy(biometric = false); host.settle()
        assertFalse(host.has("Unlock with fingerprint") || host.has("Too many attempts"))
    }

    @Test fun autoLockAfterIdleAndSignOutAndBackground() {
        // Robolectric runs no startup provider: the process lifecycle MainActivity observes is started as Android would.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(null, RuntimeEnvironment.getApplication())
        start(); keys("4402482913")
        // lastInteraction is pushed back 6 minutes, past the 5-minute lock time, and the 30 s
        // advance lets the idle check run.
        host.app.lastInteraction -= 6 * 60_000                                       // lockMinutes 5 with no touch
        host.advance(Duration.ofSeconds(30))
        assertFalse(host.app.authed)
        // Signing out also leaves the app locked.
        keys("482913"); signOut()
        assertFalse(host.app.authed)
        keys("482913")
        // backgroundedAt is private, so it is set by reflection to 6 minutes before now; on resume
        // that gap exceeds the lock time.
        host.controller.pause().stop(); host.settle(1500)                           // the process goes to the background
        DriverState::class.java.getDeclaredField("backgroundedAt").apply { isAccessible = true }
            .set(host.app, System.currentTimeMillis() - 6 * 60_000)                  // ... six minutes ago
        host.controller.start().resume(); host.settle()
        assertFalse(host.app.authed)
        // Observers on the process lifecycle are counted before and after a restart; an equal
        // count means the new activity's observer replaced the old one.
        val observers = { (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).observerCount }
        val n = observers(); host.restart()
        assertEquals(n, observers())                                                 // the closed activity's observer is gone
    }

    @Test fun a401ClearsTheTokenLocksAndSaysSessionExpired() {
        start(); keys("4402482913")
        // Clearing the server's tokens makes the next authenticated request, made when Loads
        // opens, get a 401.
        host.server.tokens.clear()
        host.tap("Loads")
        assertFalse(host.app.authed); assertNull(TokenStore.read())
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The notification checked is the last one posted.
        assertEquals("Session expired", shadowOf(nm).allNotifications.last().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun pinChangeFromTheBannerIsCheckedByTheServerAndTakesTheNextLogin() {
        // Truck 1234 with its initial PIN 135790; the banner leads to the ADVANCED screen.
        start(); keys("1234135790")
        host.tap("Set your own PIN")
        assertEquals(DriverScreen.ADVANCED, host.app.screen)
        // Dialog fields 0, 1 and 2 take the current, new and repeated PIN; a wrong current PIN
        // (111222) is refused, and the server's message appears in the dialog window.
        host.dialogType(0, "111222"); host.dialogType(1, "246802"); host.dialogType(2, "246802")
        host.pick("Save PIN"); host.settle(1500)
        assertTrue(host.windows().first().toString(), host.windows().first().any { it.contains("Mevcut PIN hatalı") })
        // Only the current-PIN field is retyped; the new and repeated values from before are still
        // in the dialog.
        host.dialogType(0, "135790"); host.pick("Save PIN"); host.settle(1500)
        assertEquals("246802", host.server.drivers["OL-DRV-1234"]!!.pin)
        host.back(); signOut()
        // Logging in offline with 246802 shows the new PIN was kept locally, and the banner is
        // gone now that the PIN is the driver's own.
        host.server.stop(); keys("246802")
        assertTrue(host.app.authed); assertFalse(host.has("Set your own PIN"))
    }
}
