/*
 * Decides what the driver sees: the login screen until `authed` is set, and otherwise a column
 * made of an optional header, the active screen with any toast drawn above it, and an optional tab
 * bar. Everything is read from the shared `DriverState`: `authed`, `screen`, `toast`, `online` and
 * `unread`. Navigation works by writing `screen`, whether from the header bell, a tab or the Back
 * handler, and the next recomposition swaps the content. Any pointer event anywhere in the
 * signed-in layout calls `app.touch()`.
 */
package com.zenriro.driver.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.OliveMark
import com.zenriro.driver.features.BoardScreen
import com.zenriro.driver.features.DeviceScreen
import com.zenriro.driver.features.HomeScreen
import com.zenriro.driver.features.LoadingScreen
import com.zenriro.driver.features.LoginScreen
import com.zenriro.driver.features.NavScreen
import com.zenriro.driver.features.NotifsScreen
import com.zenriro.driver.features.PODScreen
import com.zenriro.driver.features.SettingsScreen

/** Root: login gate, otherwise header + active screen + tab bar. The Back key only ever steps
 *  between the driver's own screens, never out of the app. */
@Composable
fun RootView(app: DriverState) {
    val pal = LocalPalette.current
    // The handler is registered before the login check, so it stays active on the login screen and
    // still swallows Back there.
    BackHandler(enabled = true) {
        // Before sign-in, Back is consumed and does nothing.
        if (!app.authed) return@BackHandler
        when (app.screen) {
            // ADVANCED steps back to DEVICE, so leaving settings takes two presses to reach HOME.
            // Screens not matched here, such as HOME, LOADING, NAV and POD, ignore Back.
            DriverScreen.ADVANCED -> app.screen = DriverScreen.DEVICE
            DriverScreen.BOARD, DriverScreen.DEVICE, DriverScreen.NOTIFS -> app.screen = DriverScreen.HOME
            else -> {}
        }
    }
    // The early return skips the header, content and tab bar, so the login screen fills the whole
    // window.
    if (!app.authed) { LoginScreen(app); return }
    Column(
        Modifier.fillMaxSize().background(pal.bg)
            // Every pointer event, seen on the Initial pass, calls `app.touch()`.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // On the Initial pass this ancestor sees each event before the child buttons
                    // handle it. Only awaiting the event does not consume it, so taps still reach
                    // the screens underneath.
                    while (true) { awaitPointerEvent(PointerEventPass.Initial); app.touch() }
                }
            },
    ) {
        if (app.screen.showsHeader) AppHeader(app)
        // The weight gives the content all the height left between the header and the tab bar,
        // whichever of the two are shown.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Any screen without its own branch falls back to HomeScreen.
            when (app.screen) {
                DriverScreen.HOME -> HomeScreen(app)
                DriverScreen.BOARD -> BoardScreen(app)
                DriverScreen.DEVICE -> DeviceScreen(app)
                DriverScreen.ADVANCED -> SettingsScreen(app)
                DriverScreen.LOADING -> LoadingScreen(app)
                DriverScreen.NAV -> NavScreen(app)
                DriverScreen.POD -> PODScreen(app)
                DriverScreen.NOTIFS -> NotifsScreen(app)
                else -> HomeScreen(app)
            }
            // Placed after the screen in the same Box, so the toast draws above it. The Box's scope
            // is the implicit receiver, so the banner can align to TopCenter.
            app.toast?.let { ToastBanner(it.title, it.body) }
        }
        if (app.screen.showsTabs) TabBar(app)
    }
}

/** Header: brand mark + "Driver", connection pill, bell with unread badge (capped at 9). */
@Composable
private fun AppHeader(state: DriverState) {
    val pal = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OliveMark(28.dp, pal.tx2)
        Spacer(Modifier.width(9.dp))
        Text("Driver", color = pal.tx, style = archivo(17.0, 800, -0.02))
        // This flexible spacer pushes the connection pill and the bell to the right edge.
        Spacer(Modifier.weight(1f))
        // Tapping the pill flips the online flag. Its dot, label and 14%-alpha tint all use `ac`
        // when online and `wn` when offline.
        Row(
            Modifier.clip(RoundedCornerShape(999.dp))
                .background((if (state.online) pal.ac else pal.wn).copy(alpha = 0.14f))
                .clickable { state.toggleOnline() }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(if (state.online) pal.ac else pal.wn))
            Text(
                T(if (state.online) "Çevrimiçi" else "Çevrimdışı"),
                color = if (state.online) pal.ac else pal.wn, style = mono(11.0, 600),
                overflow = TextOverflow.Clip, softWrap = false, maxLines = 1,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The bell writes NOTIFS straight into `screen`, and Back from there returns to HOME.
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(pal.surf).clickable { state.screen = DriverScreen.NOTIFS },
            contentAlignment = Alignment.Center,
        ) {
            Text("🔔", color = pal.tx2, style = archivo(15.0, 600))
            // The badge appears only for a positive count. For example, 12 unread still shows "9".
            if (state.unread > 0) {
                Box(
                    Modifier.align(Alignment.TopEnd).size(16.dp).clip(CircleShape).background(pal.dg),
                    contentAlignment = Alignment.Center,
                ) { Text(state.unread.coerceAtMost(9).toString(), color = Color.White, style = mono(9.0, 700)) }
            }
        }
    }
}

/** Tab bar — Şimdi · İşler · Cihaz. Shown only when the active screen's `showsTabs` is set. */
@Composable
private fun TabBar(state: DriverState) {
    val pal = LocalPalette.current
    val tabs = listOf(
        DriverScreen.HOME to T("Şimdi"),
        DriverScreen.BOARD to T("İşler"),
        DriverScreen.DEVICE to T("Cihaz"),
    )
    Row(
        Modifier.fillMaxWidth().background(pal.nav)
            .navigationBarsPadding()
            .padding(top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEach { (screen, label) ->
            val active = state.screen.tab == screen
            Column(
                Modifier.clip(RoundedCornerShape(M.rMid))
                    .clickable { state.touch(); state.screen = screen }
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(label, color = if (active) pal.ac else pal.tx5, style = archivo(13.0, if (active) 700 else 500))
                Spacer(Modifier.height(4.dp))
                // The underline box is always present, at 3 dp high and 0 wide when inactive. This
                // keeps every tab the same height, so labels don't shift when the selection
                // changes.
                Box(
                    Modifier.height(3.dp).width(if (active) 22.dp else 0.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (active) pal.ac else Color.Transparent),
                )
            }
        }
    }
}

/** Foreground toast — inline overlay at the top of the content area. */
@Composable
private fun BoxScope.ToastBanner(title: String, body: String) {
    val pal = LocalPalette.current
    // The first padding is an outer margin outside the rounded card, and the last is the inner
    // padding between the card's edge and its text.
    Column(
        Modifier.align(Alignment.TopCenter).padding(horizontal = 16.dp, vertical = 10.dp)
            .fillMaxWidth().clip(RoundedCornerShape(M.rCard))
            .background(pal.surf2).padding(14.dp),
    ) {
        Text(title, color = pal.tx, style = archivo(14.0, 700))
        // A blank or whitespace-only body is left out, which leaves a title-only card.
        if (body.isNotBlank()) Text(body, color = pal.tx4, style = archivo(12.5, 500))
    }
}
