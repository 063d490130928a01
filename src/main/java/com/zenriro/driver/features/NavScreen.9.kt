package com.zenriro.driver.features

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.domain.Delivery
import com.zenriro.driver.domain.Demo
import com.zenriro.driver.domain.Trip
import com.zenriro.driver.domain.TripRules
import com.zenriro.driver.domain.TruckNav
import com.zenriro.driver.domain.TruckNavApp

@Composable
private fun BackRow(label: String, onClick: () -> Unit) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackPill(label, onClick)
    }
}

@Composable
private fun BackPill(label: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    androidx.compose.foundation.layout.Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(p.surf)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("‹", color = p.tx3, style = archivo(16.0, 700))
        androidx.compose.foundation.layout.Spacer(Modifier.width(7.dp))
        Text(label, color = p.tx2, style = archivo(13.0, 600))
    }
}

@Composable
private fun InfoChip(text: String) {
    val p = LocalPalette.current
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(M.RChip))
            .background(p.surf2)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = p.tx3,
        maxLines = 1,
        style = mono(11.5, 600),
    )
}

private fun externalNavScreenAction(
    trip: Trip?,
    st: DriverState,
    job: Delivery,
    ctx: Context,
    app: TruckNavApp
) {
    // A trip is started only when TripRules.isOn says none is running, so reopening navigation
    // does not start a second one. This happens before the external app takes focus.
    if (!TripRules.isOn(trip)) st.startTrip(job.id)
    ctx.openTruckApp(app, job)
}

/** The truck-nav app picked by the configured nav engine (Copilot/Sygic). */
private fun DriverState.truckApp(): TruckNavApp =
    if (cfg.navEngine == 1) TruckNavApp.SYGIC else TruckNavApp.COPILOT

/** The truck-nav launch, on demand: open the logistics nav link; if the product
 *  isn't installed (or the link is unavailable) send the driver to its Play page. */
private fun android.content.Context.openTruckApp(nav: TruckNavApp, job: Delivery) {
    val url = nav.url(job.id, job.custShort, job.addr, job.lat, job.lon)
    // A null url or a failed launch both lead to the Play Store page.
    if (url != null && open(url)) return
    open(nav.playStoreUrl)
}

/**
 * NEW_TASK lets a non-activity Context launch this. Any thrown exception, such as no matching app,
 * yields false.
 */
private fun android.content.Context.open(url: String): Boolean = runCatching {
    startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}.isSuccess

/** Fallback maps: Google Maps navigation if enabled, else a geo link, else a web map. */
private fun android.content.Context.openBackupMap(app: DriverState, job: Delivery) {
    // A point at exactly 0,0 counts as having no coordinates, so such a job falls back to an
    // address search.
    val hasCoords = job.lat != 0.0 || job.lon != 0.0
    if (app.cfg.backupMaps == 1 && hasCoords) {
        val gm = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(TruckNav.googleNavigationUrl(job.lat, job.lon)),
        ).setPackage("com.google.android.apps.maps").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // setPackage pins the intent to Google Maps. If Maps is absent, startActivity throws, and
        // runCatching turns that into a fall-through to the generic geo link.
        if (runCatching { startActivity(gm) }.isSuccess) return
    }
    val url = if (hasCoords) TruckNav.geoUrl(job.lat, job.lon, job.custShort)
    else TruckNav.geoSearchUrl(job.addrNoCountry)
    if (!open(url)) {
        // The web map is the last resort. Its origin is the current coordinate text, or the demo
        // origin address when there is none.
        val fromLabel = app.location.coordinateText ?: Demo.origin.addr
        open(TruckNav.webMapsUrl(fromLabel, job.addrNoCountry))
    }
}
