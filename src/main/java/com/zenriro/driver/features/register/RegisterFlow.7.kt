package com.zenriro.driver.features.register

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.T

// A labelled dropdown field; shows the translated placeholder until something is selected.
@Composable
fun RegMenuField(
    label: String,
    options: List<String>,
    selection: String,
    modifier: Modifier = Modifier,
    placeholder: String = "Seçin",
    onSelect: (String) -> Unit,
) {
    Column(modifier = modifier) {
        RegLabel(label)
        Spacer(Modifier.height(6.dp))
        // An empty selection counts as nothing chosen, so the placeholder goes through T and the
        // flag is false. Each option is paired with itself, so its key and shown text match.
        RegDropdown(
            selection.ifEmpty { T(placeholder) },
            selection.isNotEmpty(),
            options.map { it to it },
            Modifier.fillMaxWidth(),
        ) { onSelect(it) }
    }
}
