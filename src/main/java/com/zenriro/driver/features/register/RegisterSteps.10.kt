package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.M
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.archivo

/* Dialog listing labelled choices; picking one closes the dialog and then runs its action. */
@Composable
fun RegChoiceDialog(title: String, options: List<Pair<String, () -> Unit>>, onDismiss: () -> Unit) {
    val p = LocalPalette.current
    // The caller must hide the dialog in onDismiss, since no visibility state is kept here.
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(M.RCardBig)).background(p.surf)
            .border(1.dp, p.w17, RoundedCornerShape(M.RCardBig)).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = p.tx, style = Ty.cardTitleBig(17.0))
            // Each option closes the dialog before running its action, so anything the action
            // opens or changes comes after the close. An empty list leaves only the title and the
            // bottom row.
            options.forEach { (label, action) ->
                Box(Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(M.RPrimary))
                    .background(p.surf3).clickable { onDismiss(); action() },
                    contentAlignment = Alignment.Center) {
                    Text(label, color = p.tx2, style = archivo(14.0, 600))
                }
            }
            // This bottom row only dismisses and runs no action, the same as a back press or
            // outside tap through onDismissRequest.
            Box(Modifier.fillMaxWidth().height(46.dp).clickable { onDismiss() }, contentAlignment = Alignment.Center) {
                Text(T("Vazgeç"), color = p.tx5, style = archivo(13.5, 600))
            }
        }
    }
}
