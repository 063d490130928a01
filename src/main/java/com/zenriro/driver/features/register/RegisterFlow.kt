package com.zenriro.driver.features.register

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.DriverState
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.designsystem.PrimaryButton
import kotlinx.coroutines.launch

// Minimum touch target size used by the register screens.
val LocalRegHit: ProvidableCompositionLocal<Dp> = compositionLocalOf { 52.dp }

@Composable
fun RegisterFlow(app: DriverState, model: RegisterModel, onSubmitted: () -> Unit, onClose: () -> Unit) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Keyed on model.submitted, so onSubmitted runs each time the flag becomes true, including on
    // first composition if it is already true.
    LaunchedEffect(model.submitted) { if (model.submitted) onSubmitted() }

    // Background is applied before the insets so it also fills behind the system bars and
    // keyboard.
    Column(
        Modifier.fillMaxSize().background(p.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        RegHeader(model, onClose)

        Column(
            Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(M.CardGap)
        ) {
            // Steps 0–6 map to screens and any other value shows the signing step, but the footer
            // offers submission only when step is exactly 7.
            when (model.step) {
                0 -> RegStepPersonal(app, model)
                1 -> RegStepCDL(model)
                2 -> RegStepMedical(model)
                3 -> RegStepCompliance(model)
                4 -> RegStepEmployment(model)
                5 -> RegStepVehicle(model)
                6 -> RegStepDocs(model)
                else -> RegStepSign(model)
            }
            if (model.visibleErrors.isNotEmpty()) RegErrors(model.visibleErrors)
        }

        // Footer: ince bir hüküm çizgisi, ana CTA, ikincil eylem.
        Column(Modifier.fillMaxWidth().background(p.bg).padding(horizontal = 20.dp, vertical = 10.dp)) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(p.w06))
            Spacer(Modifier.height(10.dp))
            if (model.step == 7) {
                // Disabled while submitting so repeated taps cannot launch overlapping
                // submissions.
                PrimaryButton(T(if (model.submitting) "Gönderiliyor…" else "Başvuruyu gönder"),
                    enabled = !model.submitting, onClick = { scope.launch { submitRegistration(model, app) } })
            } else {
                PrimaryButton(T("Devam"), onClick = { model.next() })
            }
            Spacer(Modifier.height(8.dp))
            // The minimum height keeps the footer from shifting when the row is empty, as on step
            // 0 with no errors.
            Row(Modifier.fillMaxWidth().heightIn(min = 28.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                if (model.step > 0) {
                    Text(T("‹ Önceki adım"), style = archivo(13.0, 600), color = p.tx4,
                        modifier = Modifier
                            .clip(RoundedCornerShape(M.RSmallBtn))
                            .clickable { model.back() }
                            .padding(horizontal = 10.dp, vertical = 6.dp))
                }
                Spacer(Modifier.weight(1f))
                // Copied to a local so the null check below smart-casts; a model property cannot
                // be smart-cast.
                val submitError = model.submitError
                when {
                    // A submit error takes precedence over the missing-field count. With the
                    // spacer weighted 1, it gets three quarters of the row's leftover width.
                    submitError != null -> Text(T(submitError), style = archivo(12.0, 600), color = p.dg, textAlign = TextAlign.End, modifier = Modifier.weight(3f))
                    model.showErrors && model.errors.isNotEmpty() ->
                        Text(T("%d eksik alan", model.errors.size), style = mono(11.5, 500), color = p.wn)
                }
            }
        }
    }
}
