package com.zenriro.driver.features.register

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.mono

// Height of a register input row; the field's corner radius is half of it.
private val LocalRegHit = compositionLocalOf { 52.dp }

/**
 * The field shows only the value it is given; edits reach the caller through onValue, and the
 * caller must pass the new value back.
 */
@Composable
fun RegField(
  label: String,
  value: String,
  onValue: (String) -> Unit,
  modifier: Modifier = Modifier,
  placeholder: String = "",
  keyboard: KeyboardType = KeyboardType.Text,
  caps: KeyboardCapitalization = KeyboardCapitalization.Words,
  maxLength: Int? = null,
  note: String? = null,
) {
  val p = LocalPalette.current
  val h = LocalRegHit.current
  Column(modifier = modifier) {
    RegLabel(label)
    Spacer(Modifier.height(6.dp))
    // A radius of half the height gives fully rounded ends: the default 52.dp height gives a 26.dp
    // radius.
    val shape = RoundedCornerShape(h / 2)
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(h)
        .clip(shape)
        .background(p.surf3)
        .border(1.dp, p.w12, shape)
        .padding(horizontal = 16.dp),
      contentAlignment = Alignment.CenterStart,
    ) {
      // Placeholder and text field share one Box, so the placeholder is drawn beneath the field
      // and shows only while value is empty; an empty placeholder draws nothing.
      if (value.isEmpty() && placeholder.isNotEmpty()) {
        Text(placeholder, style = mono(15.0, 500), color = p.tx6, maxLines = 1)
      }
      // Input longer than maxLength is cut to maxLength before it is passed on.
      val fieldOnValue = remember(onValue, maxLength) {
        { v: String -> onValue(if (maxLength != null && v.length > maxLength) v.take(maxLength) else v) }
      }
      BasicTextField(
        value = value,
        onValueChange = fieldOnValue,
        modifier = Modifier.fillMaxWidth(),
        textStyle = mono(15.0, 500).copy(color = p.tx),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, capitalization = caps, imeAction = ImeAction.Next),
        singleLine = true,
        cursorBrush = SolidColor(p.ac),
      )
    }
    // Any non-null note, even an empty one, adds the spacer and note row.
    if (note != null) {
      Spacer(Modifier.height(6.dp))
      RegNote(note)
    }
  }
}
