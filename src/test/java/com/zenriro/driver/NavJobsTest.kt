/*
 * Drives in-app truck navigation under Robolectric by starting trips through the real screens.
 * Each route request the app sends is read back as JSON from StubRoute.last, covering its
 * locations, costing, units and truck options. The map, text-to-speech and started intents are
 * inspected through their shadows. FedGeocoder stands in for the Geocoder and returns one settable
 * address, so geocoding can succeed or fail mid-test. fresh resets the saved navigation settings,
 * the last route and that address before each test, and close releases the host after it. The last
 * test follows which external navigator, store page or map URI is launched as apps are installed.
 */
package com.zenriro.driver

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.speech.tts.TextToSpeech
import com.zenriro.driver.app.DriverScreen
import com.zenriro.driver.data.DriverConfig
import com.zenriro.driver.domain.NavConfig
import com.zenriro.driver.domain.NavSettings
import com.zenriro.driver.domain.NavSettingsStore
import com.zenriro.driver.domain.SigPoint
import com.zenriro.driver.stubs.StubRoute
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

/** In-app navigation, its settings and the external navigators, as a driver meets them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [NavJobsTest.FedGeocoder::class])
class NavJobsTest {
    /** The device's geocoder backend: answers every address with [at]. */
    @Implements(Geocoder::class)
    class FedGeocoder {
        /**
         * at is static and shared by all tests, which is why fresh() clears it; while it is null
         * every lookup returns an empty list.
         */
        companion object { var at: Address? = null }
        /**
         * The requested maximum is ignored, and at most one address is returned.
         */
        @Implementation fun getFromLocationName(name: String, max: Int): List<Address> = listOfNotNull(at)
    }

    private val host = Host()
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Both getters throw until a route has been requested and a map shown, so they are only read
     * after a trip starts.
     */
    private val route get() = StubRoute.last!!
    private val map get() = MapView.last!!.mapLibreMap

    /**
     * Saving default NavSettings keeps simulation, height or units chosen in one test from
     * reaching the next.
     */
    @Before fun fresh() { NavSettingsStore.save(NavSettings()); StubRoute.last = null; FedGeocoder.at = null }
    @After fun close() = host.close()

    private fun grantGps(lat: Double, lon: Double) {
        // Fine-location permission is granted before the fix is fed, so the app accepts the
        // position.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        host.gps(lat, lon)
    }

    /** Logs in, accepts the first load on the board (Harbor Foods · Newark) and starts the trip. */
    private fun startTrip(cfg: DriverConfig = DriverConfig()) {
        // cfg is passed to seed, so a test can choose the navigation engine.
        host.seed(cfg); host.network(true); host.launch().login()
        host.tap("Loads"); host.tap("Accept load"); host.settle(1500)
        // Start the trip follows Now, and the 1500 ms settle lets the route request complete.
        host.tap("Now"); host.tap("Start the trip"); host.settle(1500)
    }

    /**
     * The second entry of the request's locations is the destination, returned as a lat to lon
     * pair.
     */
    private fun to() = route.getJSONArray("locations").getJSONObject(1).let { it.getDouble("lat") to it.getDouble("lon") }

    @Test fun inAppNavigationViaTheDepotToThePOD() {
        grantGps(40.92, -74.25)                                  // ~5 km from the depot
        startTrip()
        host.tap("To the DC first")
        // The first leg ends at the depot's coordinates.
        assertEquals(40.8862372 to -74.2197221, to())
        assertEquals("truck", route.getString("costing"))
        assertTrue(host.screen().toString(), host.has("1/2 · TO THE DC") && host.has("Drive southeast.") && host.has("Recalculate route"))
        // The map style must come from the routing server's base URL, with two polylines drawn.
        assertTrue(map.styleUrl!!.startsWith(host.server.baseURL) && map.polylines.size == 2)
        // The init callback is fired by hand with SUCCESS, after which the first instruction is
        // spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText.startsWith("Drive southeast for"))

        // Repeated fixes at one point off the line produce a new request whose first location is
        // that point.
        repeat(3) { host.gps(40.93, -74.30) }                         // off the line → reroute from here
        assertEquals(40.93, route.getJSONArray("locations").getJSONObject(0).getDouble("lat"), 1e-9)

        host.gps(40.8863, -74.2198)                                   // at the depot: the depot panel stays until loading
        host.tap("Fill in the loading record")
        assertEquals(DriverScreen.LOADING, host.app.screen)
        host.screen()
        val id = host.app.curJob!!.id
        // The loading record is filled through DriverState rather than taps: three photos, loader
        // info, a two-point signature, then submit.
        host.app.run {
            for (i in 0..2) setLoadingPhoto(id, i, true)
            setLoaderInfo(id, "Ann Lee", "", "S-1")
            setLoadingSignature(id, listOf(listOf(SigPoint(1.0, 1.0), SigPoint(9.0, 9.0))))
            submitLoading(id)
        }
        host.settle()
        host.tap("Continue to delivery"); host.settle(1500)
        // After the depot, the destination becomes the delivery point, and the remaining distance
        // is shown in miles under the default units.
        assertEquals(40.7262 to -74.1420, to())
        assertTrue(host.screen().toString(), host.has("12 mi"))
        // The finished depot leg is queued in the outbox under the title "<job id> · route ·
        // depot_done".
        assertTrue(host.app.outbox.entries.any { it.title == "$id · route · depot_done" })

        // A fix about 0.0001° from the delivery point counts as arrival.
        host.gps(40.7263, -74.1421)
        assertTrue(host.screen().toString(), host.has("YOU ARE AT THE DELIVERY POINT"))
        host.tap("Go to the POD")
        assertEquals(DriverScreen.POD, host.app.screen)
    }

    @Test fun navigationErrorsOfferRetrySimulationAndGeocoding() {
        // Zeroing the load's coordinates leaves only its address to navigate by.
        host.server.loads["LD-1001"]!!.put("lat", 0.0).put("lon", 0.0)     // a job known by its address only
        startTrip()
        // Without location permission, the error is shown together with the external-navigator
        // button.
        assertTrue(host.screen().toString(), host.has("Location permission not granted") && host.has("Open with CoPilot Truck"))

        grantGps(48.85, 2.35)                                    // outside the server's map
        // The routing base URL points at a local port, and the later "Server unreachable" check
        // depends on that.
        NavConfig.baseURL = "http://127.0.0.1:9"
        host.tap("Try again"); host.settle(1500)
        // With no geocoder answer, the address-only job cannot be placed; once at is set,
        // geocoding succeeds, and the next failure is the unreachable server.
        assertTrue(host.screen().toString(), host.has("could not be geocoded"))
        FedGeocoder.at = Address(Locale.US).apply { latitude = 40.7262; longitude = -74.1420 }
        host.tap("Try again"); host.settle(1500); host.tap("Straight to the delivery point"); host.settle(1500)
        assertTrue(host.screen().toString(), host.has("Server unreachable"))
        NavConfig.baseURL = host.server.baseURL
        host.tap("Try again"); host.settle(1500)
        // A fix in Paris is outside the server's map, and the offered simulation starts from the
        // depot instead.
        assertTrue(host.screen().toString(), host.has("outside the server map's coverage"))
        host.tap("Simulate from the DC"); host.settle(1500)
        assertEquals(40.8862372, route.getJSONArray("locations").getJSONObject(0).getDouble("lat"), 1e-9)
        assertEquals(40.7262 to -74.1420, to())
        // The simulation choice is saved in NavSettingsStore as well as shown.
        assertTrue(host.screen().toString(), host.has("SIMULATION") && NavSettingsStore.load().simulate)
    }

    @Test fun navigationSettingsAreKeptAndSentWithTheNextRoute() {
        grantGps(40.8863, -74.2198)                              // at the depot: straight to the delivery
        host.seed(); host.network(true); host.launch().login()
        host.tap("Loads"); host.tap("Accept load"); host.settle(1500)
        host.tap("Device"); host.tap("Advanced settings")
        // The rows are revealed before the taps that follow, so each one is on screen.
        for (row in listOf("Hazardous materials", "Avoid tolls", "Avoid highways", "Axle count")) host.reveal(row)
        host.tap("Hazardous materials"); host.tap("Avoid tolls"); host.tap("3")
        host.reveal("Distance unit"); host.tap("km")
        host.reveal("Height"); host.tap("Height")
        // Eight taps move 0.40 m, so each tap adds 0.05 m.
        repeat(8) { host.tap("+") }                            // 4.11 m → 4.51 m: over the server's 4.5 m bridge
        val kept = NavSettingsStore.load()
        assertTrue(kept.toString(), kept.hazmat && kept.avoidTolls && kept.axleCount == 3 && !kept.imperialDistance && kept.heightM > 4.5)

        host.tap("Now"); host.tap("Start the trip"); host.settle(1500)
        val truck = route.getJSONObject("costing_options").getJSONObject("truck")
        assertEquals("kilometers", route.getString("units"))
        // Avoid tolls is sent as use_tolls 0.0, and the 4.51 m height is sent unrounded.
        assertEquals(listOf(true, 0.0, 3, 4.51, true), listOf(truck.get("hazmat"), truck.getDouble("use_tolls"), truck.get("axle_count"),
            truck.get("height"), truck.optBoolean("ignore_restrictions")))  // relaxed after "no path"
        // The screen now shows distances in kilometres.
        assertTrue(host.screen().toString(), host.has(" km"))
    }

    private fun install(pkg: String, vararg schemes: String) {
        // Registers an activity for pkg with a VIEW filter on the given schemes, so intents with
        // those schemes resolve to it.
        val c = ComponentName(pkg, "$pkg.Main")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(c)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); schemes.forEach { addDataScheme(it) } })
    }

    /**
     * Returns the data URI of the first started activity, then drains the rest, so the next call
     * sees only the next tap's intents.
     */
    private fun sent(): String = shadowOf(ctx).nextStartedActivity!!.dataString!!.also { while (shadowOf(ctx).nextStartedActivity != null) Unit }

    @Test fun externalNavigatorsAndTheGoogleMapsFallbacks() {
        // With activity checking on, only intents that resolve can be started, so the app has to
        // pick an installed handler or a fallback.
        shadowOf(ctx).checkActivities(true)
        install("org.browser", "https")
        host.seed(DriverConfig(navEngine = 0)); host.network(true); host.launch().login()
        host.tap("Loads"); host.tap("Accept load"); host.settle(1500)
        host.app.screen = DriverScreen.NAV; host.settle()
        host.tap("Drive with CoPilot Truck")                   // not installed: its store page
        assertEquals("https://play.google.com/store/apps/details?id=com.alk.copilot.mapviewer", sent())
        assertTrue(com.zenriro.driver.domain.TripRules.isOn(host.app.trip(host.app.curJob!!.id)))
        install("com.alk.copilot.mapviewer", "copilot")
        host.tap("Drive with CoPilot Truck")
        assertTrue(sent().startsWith("copilot://options?type=TASKS&JSON="))
        // navEngine 1 swaps the CoPilot button for Sygic, which falls back to its store page in
        // the same way.
        host.app.cfg = host.app.cfg.copy(navEngine = 1); host.settle()
        host.tap("Drive with Sygic Truck")
        assertEquals("https://play.google.com/store/apps/details?id=com.sygic.truck", sent())

        // The fallback is chosen from what is installed: only a browser gives web directions, a
        // geo handler gives a geo URI, and the Google navigation scheme gives its URI, with
        // coordinates at six decimals.
        host.tap("Open with Google Maps")                      // only a browser: the web map
        assertTrue(sent().startsWith("https://www.google.com/maps/dir/?api=1&origin="))
        install("org.osm", "geo")
        host.tap("Open with Google Maps")
        assertTrue(sent().startsWith("geo:40.726200,-74.142000?q="))
        install("com.google.android.apps.maps", "google.navigation", "geo")
        host.tap("Open with Google Maps")
        assertEquals("google.navigation:q=40.726200,-74.142000", sent())
    }
}
