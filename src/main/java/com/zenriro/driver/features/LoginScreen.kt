/*
 * Draws the driver sign-in screen and routes each keypad press by app.needsAccessCode: access-code
 * digits collect in a local remembered string, while PIN digits go to DriverState, which exposes
 * only a count and an error flag back to PinRow. The access code is submitted as soon as the
 * buffer reaches AccessCodeRules.DIGIT_COUNT digits. A remembered `registering` flag swaps the
 * whole screen for RegisterEntry until its callback clears the flag. On the PIN branch, a
 * biometric prompt can call DriverState.unlock, and its errors reach the screen through
 * app.loginMessage.
 */
package com.zenriro.driver.features

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.Lang
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.data.PinStore
import com.zenriro.driver.data.RegisterTokenStore
import com.zenriro.driver.designsystem.OliveMark
import com.zenriro.driver.domain.AccessCodeRules
import com.zenriro.driver.domain.PinRules

// ─────────────────────────────────────────────────────────────────────────────
// LOGIN — erişim kodu (OL-DRV-XXXX) ya da 6 haneli PIN; biyometrik isteğe bağlı.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun LoginScreen(app: DriverState) {
    val p = LocalPalette.current
    // Holds only the typed access-code digits, without the prefix; onDigit stops appending at
    // DIGIT_COUNT, so it never grows longer than that.
    var entered by remember { mutableStateOf("") }
    // Message returned by a failed submitAccessCode call; the message line below shows it in
    // preference to app.loginMessage, and any digit or backspace press clears it.
    var err by remember { mutableStateOf<String?>(null) }
    // Kayıt formu açıkken login yerine gösterilir.
    var registering by remember { mutableStateOf(false) }
    // Both remembered values are created before this branch, so a half-typed code and its error
    // survive while the registration form is open and reappear when it closes.
    if (registering) {
        RegisterEntry(app) { registering = false }
        return
    }
    // Read once per composition, so the title, hint, input row, keypad routing and bottom buttons
    // all follow the same mode within a frame.
    val needsAccessCode = app.needsAccessCode

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            OliveMark(size = 30.dp, stroke = p.tx2)
            Spacer(Modifier.width(10.dp))
            Text("Kestrel Fleet", style = archivo(17.0, 800, -0.02), color = p.tx)
            Spacer(Modifier.weight(1f))
            Text(
                T("SÜRÜCÜ"),
                style = mono(11.0, 700, 0.1),
                color = p.ac,
                modifier = Modifier.clip(RoundedCornerShape(M.rChip)).background(p.ac.copy(alpha = .14f)).padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
        Spacer(Modifier.height(28.dp))
        Text(
            T(if (needsAccessCode) "Araç numaranızı girin" else "PIN girin"),
            style = archivo(30.0, 800, -0.02),
            color = p.tx,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (needsAccessCode) T("Erişim kodları merkez tarafından verilir · ön ek sabittir, yalnız 4 haneyi girin")
            else T("6 haneli PIN · %d hatalı denemede %d dk kilit", 30, 15),
            style = mono(12.5, 500),
            color = p.tx5,
        )
        Spacer(Modifier.height(26.dp))
        // CodeRow draws the local buffer, while PinRow only gets DriverState's digit count and
        // error flag, so PIN digits are never held in this composable.
        if (needsAccessCode) CodeRow(entered) else PinRow(app.pinDigits, error = app.pinError)
        (err ?: app.loginMessage)?.let { Spacer(Modifier.height(14.dp)); Text(it, style = archivo(13.0, 600), color = p.dg) }
        // Shown in addition to any error or login message above, not instead of it.
        if (app.isLockedOut) {
            Spacer(Modifier.height(8.dp))
            Text(T("Çok fazla hatalı deneme") + " · 15 " + T("dk"), style = archivo(13.0, 600), color = p.wn)
        }
        Spacer(Modifier.height(24.dp))
        // Doğrulama sürerken ya da kilitliyken tuş takımı kapalı.
        val keypadEnabled = !app.verifying && !app.isLockedOut
        // When disabled, keys keep their layout and only their clickable handling is turned off,
        // so neither branch of onDigit nor onBackspace runs.
        Keypad(
            enabled = keypadEnabled,
            onDigit = { d ->
                if (needsAccessCode) {
                    // A press on a full buffer adds nothing, but err is still cleared and the
                    // length check below runs again.
                    if (entered.length < AccessCodeRules.DIGIT_COUNT) entered += d
                    err = null
                    if (entered.length == AccessCodeRules.DIGIT_COUNT) {
                        // A null result is treated as success and empties the buffer; on failure
                        // the digits stay visible next to the message until the user backspaces.
                        err = app.submitAccessCode(entered)
                        if (err == null) entered = ""
                    }
                } else app.typePin(d)
            },
            onBackspace = { if (needsAccessCode) { if (entered.isNotEmpty()) entered = entered.dropLast(1); err = null } else app.backspacePin() },
        )
        Spacer(Modifier.height(18.dp))
        // Erişim kodu ekranında yeni sürücü kaydı ya da başvuru durumu açılabilir.
        if (needsAccessCode) {
            // Kayıtlı bir başvuru belirteci varsa önce başvuru durumu sunulur.
            val appliedBefore = remember { RegisterTokenStore.token() != null }
            // The token check is remembered without keys, but the early return for `registering`
            // removes this branch from composition, so closing the registration form reads the
            // token again. Both pills only set the same flag, and RegisterEntry decides what to
            // show.
            SecondaryPill(if (appliedBefore) T("Başvuru durumu") else T("Yeni sürücü kaydı")) { registering = true }
            if (appliedBefore) {
                Spacer(Modifier.height(10.dp))
                SecondaryPill(T("Yeni sürücü kaydı")) { registering = true }
            }
        } else {
            // Biyometrik geçit.
            val ctx = LocalContext.current
            // All three checks must pass: the biometric setting in app.cfg, PinStore.isCustom(),
            // and a device able to authenticate with weak biometrics.
            if (app.cfg.biometric && PinStore.isCustom() && biometricAvailable(ctx)) {
                SecondaryPill(T("Parmak izi ile aç")) { promptBiometric(ctx, app) }
                Spacer(Modifier.height(10.dp))
            }
            SecondaryPill(T("Kodu değiştir")) { app.resetAccessCode() }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = T("Kod bu cihazın kasasında saklanır; sonraki girişte yalnız PIN istenir"),
            modifier = Modifier.fillMaxWidth(),
            style = archivo(11.5, 500),
            color = p.tx6,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        LangSwitch(app)
        Spacer(Modifier.height(24.dp))
    }
}

/** Önekli 4 hane: "OL-DRV-" ardından girilen haneler; boş haneler nokta. */
@Composable
private fun CodeRow(digits: String) {
    val p = LocalPalette.current
    Column(horizontalAlignment = Alignment.Start) {
        Text(T("ERİŞİM KODU"), style = mono(11.0, 600, 0.1), color = p.tx5)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(AccessCodeRules.PREFIX, style = mono(26.0, 700), color = p.tx3)
            Spacer(Modifier.width(10.dp))
            for (i in 0 until AccessCodeRules.DIGIT_COUNT) {
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .size(54.dp, 62.dp)
                        .clip(RoundedCornerShape(M.rMid))
                        .background(p.surf),
                    contentAlignment = Alignment.Center,
                ) {
                    // Each box shows the digit at its index or a dot, so with DIGIT_COUNT 4 and
                    // digits "72" the boxes read 7, 2, ·, ·; characters past DIGIT_COUNT are never
                    // drawn.
                    Text(if (i < digits.length) "${digits[i]}" else "·",
                        style = mono(24.0, 700),
                        color = if (i < digits.length) p.tx else p.tx6)
                }
            }
        }
    }
}

/** 6 nokta; hatada tümü hata rengiyle dolar. */
@Composable
private fun PinRow(count: Int, error: Boolean) {
    val p = LocalPalette.current
    Column(horizontalAlignment = Alignment.Start) {
        Text(T("PIN"), style = mono(11.0, 600, 0.1), color = p.tx5)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            for (i in 0 until PinRules.LENGTH) {
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // The error check comes first, so count is ignored while error is
                                // set; otherwise with count 2 dots 0 and 1 take the accent color
                                // and the rest stay p.surf2.
                                error -> p.dg
                                i < count -> p.ac
                                else -> p.surf2
                            },
                        ),
                )
            }
        }
    }
}

/**
 * Keys are plain strings: the empty entry becomes a blank cell that keeps "0" in the middle
 * column, and "⌫" is matched literally in KeypadKey as the backspace key.
 */
@Composable
private fun Keypad(enabled: Boolean, onDigit: (String) -> Unit, onBackspace: () -> Unit) {
    // 3×4 ızgara; sağ alt sil tuşu. Dokunma hedefi 64dp.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫"))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (row in rows) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (k in row) {
                    // weight(1f) on every cell, the blank one included, gives all three columns
                    // the same width in each row.
                    KeypadKey(k, enabled, Modifier.weight(1f), onDigit, onBackspace)
                }
            }
        }
    }
}

@Composable
private fun KeypadKey(key: String, enabled: Boolean, modifier: Modifier, onDigit: (String) -> Unit, onBackspace: () -> Unit) {
    val p = LocalPalette.current
    // The blank cell still takes the 64dp key height, so the last row lines up with the others but
    // cannot be tapped.
    if (key.isEmpty()) {
        Spacer(modifier.height(64.dp))
        return
    }
    Box(
        modifier
            .height(64.dp)
            .clip(RoundedCornerShape(M.rCard))
            .background(if (key == "⌫") Color.Transparent else p.surf)
            .clickable(enabled = enabled) {
                // The label string itself is passed to onDigit, so handlers receive "0" through
                // "9" as one-character strings.
                if (key == "⌫") onBackspace() else onDigit(key)
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = key,
            style = if (key == "⌫") {
                archivo(20.0, 600)
            } else {
                mono(26.0, 700)
            },
            color = p.tx,
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// ORTAK — ikincil düğme + dil anahtarı.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun SecondaryPill(title: String, onClick: () -> Unit) {
    val p = LocalPalette.current
    // Full width and always clickable; unlike the keypad keys it has no enabled flag, so it still
    // responds during verification or lockout.
    Box(
        Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(M.rCard))
            .background(p.surf2)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, style = archivo(15.0, 700), color = p.tx2)
    }
}

@Composable
fun LangSwitch(app: DriverState) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        for ((l, label) in listOf(Lang.TR to "Türkçe", Lang.EN to "English")) {
            // The selected language is drawn bold on the accent color; tapping calls applyLang
            // even when that language is already selected.
            val sel = app.lang == l
            Text(
                text = label,
                style = archivo(13.0, if (sel) 700 else 500),
                color = if (sel) Color.White else p.tx5,
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (sel) p.ac else Color.Transparent)
                    .clickable { app.applyLang(l) }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            )
        }
    }
}

// Biyometrik geçit.
private fun biometricAvailable(ctx: Context): Boolean {
    val bm = BiometricManager.from(ctx)
    // Only BIOMETRIC_SUCCESS counts; other statuses, such as no biometric hardware or nothing
    // enrolled, hide the fingerprint button.
    return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
}

private fun promptBiometric(ctx: Context, app: DriverState) {
    // BiometricPrompt needs a FragmentActivity, so when the context is not one the tap does
    // nothing and shows no message.
    val act = ctx as? FragmentActivity ?: return
    // Callbacks run on the main thread, so app.unlock() and the loginMessage write happen on the
    // same thread as the UI.
    val executor = ContextCompat.getMainExecutor(ctx)
    val prompt = BiometricPrompt(act, executor, object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            app.unlock()
        }
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            // Cancels, including the "PIN ile gir" negative button, arrive here as errors, so
            // their text appears in the message line. A non-matching finger goes to
            // onAuthenticationFailed, which is not overridden, so state is unchanged and the
            // prompt stays open.
            app.loginMessage = errString.toString()
        }
    })
    // With only BIOMETRIC_WEAK allowed and no device credential, the library requires negative
    // button text, and build() throws without it. The subtitle shows the stored access code from
    // app.profile.
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(T("Sürücü girişi"))
            .setSubtitle(app.profile.accessCode)
            .setNegativeButtonText(T("PIN ile gir"))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build(),
    )
}
