package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.archivo
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.app.theme.trUpper
import com.zenriro.driver.designsystem.StatusChip
import com.zenriro.driver.domain.RegisterRules

// Register header: the title row with the back pill and the progress chip,
// the eight tappable step segments and the current step title.
@Composable
private fun RegHeader(model: RegisterModel, onClose: () -> Unit) {
    val pal = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackPill(onClose)
            Spacer(Modifier.width(10.dp))
            // The weighted column takes the leftover width, so the chip keeps its size and long
            // text is ellipsized instead.
            Column(Modifier.weight(1f)) {
                Text(
                    trUpper(T("YENİ SÜRÜCÜ KAYDI")), color = pal.tx5,
                    style = Ty.crumb(11.0),
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    T("Taslak otomatik kaydedilir · sonra devam edebilirsiniz"), color = pal.tx3,
                    style = archivo(12.5, 600), overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The chip turns accent only at exactly 8 completed steps; any other count shows the
            // warning colour.
            StatusChip("${model.completed} / 8", if (model.completed == 8) pal.ac else pal.wn)
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // stepFlags is indexed 0..7 here, so it must hold at least eight entries.
            repeat(8) { i ->
                val filled = model.stepFlags[i]; val actv = i == model.step
                // The 26dp box is the tap target around the 6dp bar, so thin segments stay easy to
                // hit. Any segment can be tapped, not only completed ones.
                Box(Modifier.weight(1f).height(26.dp).clickable { model.jump(i) }, contentAlignment = Alignment.Center) {
                    Box(
                        Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
                            .background(when {
                                // The active step takes precedence over filled, so the current
                                // segment always shows full accent even when it is already
                                // complete.
                                actv -> pal.ac
                                filled -> pal.ac.copy(alpha = 0.45f)
                                else -> pal.w12
                            })
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // model.step must be a valid index into stepTitles, in practice 0..7.
            Text(
                T(RegisterRules.stepTitles[model.step]), color = pal.tx,
                style = archivo(22.0, 700, -0.018),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            // The step is zero-based, so step 0 shows as "1 / 8".
            Text("${T("adım")} ${model.step + 1} / 8", color = pal.tx5, style = mono(11.5, 500))
        }
        Spacer(Modifier.height(4.dp))
    }
}
