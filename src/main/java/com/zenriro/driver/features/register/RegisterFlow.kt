/*
 * Builds the Compose screens of an eight-step driver registration flow, along with the form
 * controls those steps use. RegisterFlow shows a fixed header, a scrolling body picked by
 * model.step, and a footer that either advances or submits. It reads step, error and submit state
 * from RegisterModel and sends every action back through model calls. The shared controls hold no
 * form data of their own: they display the value they are given and report changes through
 * callbacks. Only two controls keep local UI state: RegDropdown tracks whether its menu is open,
 * and SignaturePad tracks the stroke being drawn.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.trUpper
import com.zenriro.driver.designsystem.StatusChip
import com.zenriro.driver.domain.RegisterRules
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import com.zenriro.driver.designsystem.SectionCard
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import com.zenriro.driver.app.Lang
import java.util.Calendar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import com.zenriro.driver.designsystem.Divider
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import com.zenriro.driver.domain.SigPoint
import java.text.SimpleDateFormat

// Minimum touch target size used by the register screens.
val LocalRegHit: ProvidableCompositionLocal<Dp> = compositionLocalOf { 52.dp }

/**
 * Hosts the whole flow. The middle column takes weight 1f so that the header and footer stay
 * pinned and only the step content scrolls. The outer inset paddings, including imePadding, keep
 * the footer above the system bars and the keyboard.
 */
@Composable
fun RegisterFlow(app: DriverState, model: RegisterModel, onSubmitted: () -> Unit, onClose: () -> Unit) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // Keyed on model.submitted, so onSubmitted runs once each time the flag becomes true. It also
    // runs on first composition if the flag is already true.
    LaunchedEffect(model.submitted) { if (model.submitted) onSubmitted() }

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
            verticalArrangement = Arrangement.spacedBy(M.cardGap)
        ) {
            // Steps 0 to 6 map to their own screens. Any other value, including 7, shows the
            // signature step, which matches the footer's check for step 7.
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
            // Only visibleErrors appears in the body. The footer counts model.errors separately,
            // and only while showErrors is set.
            if (model.visibleErrors.isNotEmpty()) RegErrors(model.visibleErrors)
        }

        // Footer: ince bir ayırıcı çizgi, ana CTA, ikincil eylem.
        Column(Modifier.fillMaxWidth().background(p.bg).padding(horizontal = 20.dp, vertical = 10.dp)) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(p.w06))
            Spacer(Modifier.height(10.dp))
            // On the last step the button submits instead of advancing. It is disabled while
            // model.submitting is true so that a second tap cannot launch another
            // submitRegistration coroutine.
            if (model.step == 7) {
                PrimaryButton(T(if (model.submitting) "Gönderiliyor…" else "Başvuruyu gönder"),
                    enabled = !model.submitting, onClick = { scope.launch { submitRegistration(model, app) } })
            } else {
                PrimaryButton(T("Devam"), onClick = { model.next() })
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth().heightIn(min = 28.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Step 0 has no previous step, so the back link is hidden there.
                if (model.step > 0) {
                    Text(T("‹ Önceki adım"), style = archivo(13.0, 600), color = p.tx4,
                        modifier = Modifier
                            .clip(RoundedCornerShape(M.rSmallBtn))
                            .clickable { model.back() }
                            .padding(horizontal = 10.dp, vertical = 6.dp))
                }
                // Pushes any error text to the end of the row, whether or not the back link is
                // shown.
                Spacer(Modifier.weight(1f))
                val submitError = model.submitError
                // A submit error takes priority over the missing-field count. With errors shown
                // and three entries in model.errors, the text is built from "%d eksik alan" with
                // 3.
                when {
                    submitError != null -> Text(T(submitError), style = archivo(12.0, 600), color = p.dg, textAlign = TextAlign.End, modifier = Modifier.weight(3f))
                    model.showErrors && model.errors.isNotEmpty() ->
                        Text(T("%d eksik alan", model.errors.size), style = mono(11.5, 500), color = p.wn)
                }
            }
        }
    }
}

// Register header: the title row with the back pill and the progress chip,
// the eight tappable step segments and the current step title.
@Composable
private fun RegHeader(model: RegisterModel, onClose: () -> Unit) {
    // Reads model.completed, stepFlags and step. stepFlags must have at least eight entries, and
    // RegisterRules.stepTitles must have an entry for every step value.
    val pal = LocalPalette.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackPill(onClose)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    T("YENİ SÜRÜCÜ KAYDI").trUpper(), color = pal.tx5,
                    style = Ty.crumb(11.0),
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    T("Taslak otomatik kaydedilir · sonra devam edebilirsiniz"), color = pal.tx3,
                    style = archivo(12.5, 600), overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The chip switches to the accent colour only when all eight steps are completed.
            // Otherwise it uses the warning colour.
            StatusChip("${model.completed} / 8", if (model.completed == 8) pal.ac else pal.wn)
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each segment has a 26dp tall tap area around a 6dp bar, so it is easier to hit than
            // the bar alone. Tapping segment i calls model.jump(i).
            repeat(8) { i ->
                val filled = model.stepFlags[i]; val actv = i == model.step
                Box(Modifier.weight(1f).height(26.dp).clickable { model.jump(i) }, contentAlignment = Alignment.Center) {
                    Box(
                        Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
                            .background(when {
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
            Text(
                T(RegisterRules.stepTitles[model.step]), color = pal.tx,
                style = archivo(22.0, 700, -0.018),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            // The step is stored 0-based and shown 1-based, so step 0 reads "1 / 8".
            Text("${T("adım")} ${model.step + 1} / 8", color = pal.tx5, style = mono(11.5, 500))
        }
        Spacer(Modifier.height(4.dp))
    }
}

/**
 * Circular 44dp back button that calls onClick on tap, drawn with the surface colour and a thin
 * border.
 */
@Composable
fun BackPill(onClick: () -> Unit) {
    val pal = LocalPalette.current
    Box(
        modifier = Modifier.size(44.dp).clip(CircleShape).background(pal.surf)
            .border(1.dp, pal.w12, CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text("‹", color = pal.tx2, style = archivo(20.0, 600)) }
}

/**
 * Wraps content in a full-width SectionCard, spaces its children 12dp apart and adds a 2dp gap at
 * the bottom.
 */
@Composable
fun RegSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    SectionCard(title = title, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
        Spacer(Modifier.height(2.dp))
    }
}

/**
 * Small label shown above each register field.
 */
@Composable
internal fun RegLabel(text: String) {
    Text(text, color = LocalPalette.current.tx4, style = archivo(12.5, 600))
}

/**
 * Secondary note text. It uses tx5 unless a colour is passed in.
 */
@Composable
internal fun RegNote(text: String, color: Color? = null) {
    Text(text, color = color ?: LocalPalette.current.tx5, style = archivo(11.5, 400, 0.0, 17.0))
}

/**
 * Single-line text input. Its height and fully rounded corners both come from LocalRegHit: the
 * corner radius is half the height, which gives a pill shape.
 */
@Composable
fun RegField(
  label: String,
  value: String,
  onValue: (String) -> Unit,
  modifier: Modifier = Modifier,
  placeholder: String = "",
  keyboard: KeyboardType = KeyboardType.Text,
  capitalization: KeyboardCapitalization = KeyboardCapitalization.Words,
  maxLength: Int? = null,
  note: String? = null,
) {
  val p = LocalPalette.current
  val h = LocalRegHit.current
  Column(modifier = modifier) {
    RegLabel(label)
    Spacer(Modifier.height(6.dp))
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
      // The placeholder draws behind the text field in the same Box, and only while the value is
      // empty.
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
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, capitalization = capitalization, imeAction = ImeAction.Next),
        singleLine = true,
        cursorBrush = SolidColor(p.ac),
      )
    }
    // The note and its 6dp gap appear only when a note is given.
    if (note != null) {
      Spacer(Modifier.height(6.dp))
      RegNote(note)
    }
  }
}

// ── Tarih alanı (gün/ay/yıl + sıfırla) ───────────────────────────────────────
// RegDateField — 3 küçük dropdown, gün/ay/yıl, × sıfırla.
@Composable
fun RegDateField(
    label: String, value: Long?, onValue: (Long?) -> Unit,
    modifier: Modifier = Modifier,
    years: IntProgression = (Calendar.getInstance().get(Calendar.YEAR) + 20)
        downTo (Calendar.getInstance().get(Calendar.YEAR) - 90),
    note: String? = null,
) {
    // The default years range is recomputed on each call from the current year: twenty years ahead
    // down to ninety years back, newest first.
    val p = LocalPalette.current
    val hit = LocalRegHit.current
    // Recomputed only when value changes. When value is null the calendar is left at now, but
    // curY, curM and curD stay null, so the dropdowns show their placeholders.
    val cal = remember(value) { Calendar.getInstance().apply { if (value != null) timeInMillis = value } }
    val curY = if (value != null) cal.get(Calendar.YEAR) else null
    // Calendar months are 0-based, so one is added to get the 1 to 12 numbering used by the
    // options and by compose.
    val curM = if (value != null) cal.get(Calendar.MONTH) + 1 else null
    val curD = if (value != null) cal.get(Calendar.DAY_OF_MONTH) else null
    val lang = Lang.current
    // Month names are re-read when the language changes, so the labels follow the current locale.
    val months = remember(lang) { monthShortNames() }
    val todayCal = remember { Calendar.getInstance() }

    // Seçilen gün/ay/yıl'dan millis kurar ve onValue'ya iletir.
    fun compose(y: Int, m: Int, d: Int) {
        // Builds the time at midnight with zero milliseconds, so picking the same date again
        // always yields the same millis.
        val c = Calendar.getInstance()
        c.set(y, m - 1, d, 0, 0, 0); c.set(Calendar.MILLISECOND, 0)
        onValue(c.timeInMillis)
    }

    Column(modifier = modifier) {
        RegLabel(label); Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any part that has not been picked yet is filled with a default: the current year
            // minus 30, January, and day 1. Picking day 15 first therefore reports the 15th of
            // January, thirty years before the current year.
            RegDropdown(curD?.toString() ?: T("Gün"), curD != null,
                (1..31).map { it.toString() to it.toString() },
                Modifier.weight(1f)
            ) { d -> compose(curY ?: (todayCal.get(Calendar.YEAR) - 30), curM ?: 1, d.toInt()) }
            // Month options are keyed "1" to "12". The label is the short name, and compose
            // receives the key converted to an Int.
            RegDropdown(curM?.let { months[it - 1] } ?: T("Ay"), curM != null,
                months.mapIndexed { i, mo -> (i + 1).toString() to mo },
                Modifier.weight(1.2f)
            ) { m -> compose(curY ?: (todayCal.get(Calendar.YEAR) - 30), m.toInt(), curD ?: 1) }
            RegDropdown(curY?.toString() ?: T("Yıl"), curY != null,
                years.map { it.toString() to it.toString() },
                Modifier.weight(1.1f)
            ) { y -> compose(y.toInt(), curM ?: 1, curD ?: 1) }
            // The clear button appears only while a date is set, and it reports null.
            if (value != null) {
                Box(
                    Modifier.size(hit).clip(CircleShape).background(p.surf3).clickable { onValue(null) },
                    contentAlignment = Alignment.Center
                ) { Text("×", color = p.tx4, style = archivo(18.0, 700)) }
            }
        }
        if (note != null) { Spacer(Modifier.height(6.dp)); RegNote(note) }
    }
}

private fun regDateFieldCompose(
    onPick: (Long) -> Unit,
    year: Int,
    month: Int,
    day: Int,
) {
    val cal = Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }
    val dim = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    onPick(RegisterRules.dateOf(year, month, day.coerceAtMost(dim)))
}

// ── PICKER FIELD ────────────────────────────────────────────────────────
@Composable
fun RegDropdown(
    text: String,
    active: Boolean,
    options: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
    onPick: (String) -> Unit,
) {
    // The menu's open state lives here and is reset on dismiss or on a pick. The parent only
    // learns which option code was picked.
    val p = LocalPalette.current
    val hit = LocalRegHit.current
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        Row(
            Modifier.fillMaxWidth()
                .height(hit)
                .clip(RoundedCornerShape(hit / 2))
                .background(p.surf3)
                .border(1.dp, p.w12, RoundedCornerShape(hit / 2))
                .clickable { open = true }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An inactive field shows its placeholder text in the dimmer tx5 colour.
            Text(
                text,
                Modifier.weight(1f),
                color = if (active) p.tx else p.tx5,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = mono(14.0, 500),
            )
            Text("⌄", color = p.tx4, style = archivo(13.0, 700))
        }
        // heightIn caps the menu at 320dp so long lists scroll. The default year list in
        // RegDateField has 111 entries.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.background(p.surf).heightIn(max = 320.dp),
        ) {
            // The current item is found by comparing each option's label with the displayed text,
            // not its code. Callers must therefore pass the selected option's label as text.
            for ((code, label) in options) {
                DropdownMenuItem(
                    text = {
                        Text(
                            label,
                            color = if (label == text) p.ac else p.tx2,
                            style = archivo(14.0, if (label == text) 700 else 500),
                        )
                    },
                    onClick = {
                        open = false
                        onPick(code)
                    },
                )
            }
        }
    }
}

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
    // Codes and labels are the same strings here, so onSelect receives the chosen option text as
    // it is.
    Column(modifier = modifier) {
        RegLabel(label)
        Spacer(Modifier.height(6.dp))
        RegDropdown(
            selection.ifEmpty { T(placeholder) },
            selection.isNotEmpty(),
            options.map { it to it },
            Modifier.fillMaxWidth(),
        ) { onSelect(it) }
    }
}

/**
 * Month (short name) + year selectors reporting the value built by [RegisterRules.ym] via [onChange];
 * the optional "Halen" chip sets "".
 */
@Composable
fun RegMonthField(label: String, ym: String, presentOption: Boolean = false, onChange: (String) -> Unit) {
    // The year is read once and remembered, so the year options do not change while the field
    // stays in composition.
    val p = LocalPalette.current
    val hit = LocalRegHit.current
    val nowYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    // Splits ym on "-" into year and month numbers, but only after RegisterRules.monthIndex
    // accepts it. Any other string, including "", counts as no selection.
    val parts = remember(ym) {
        if (RegisterRules.monthIndex(ym) != null) ym.split("-").let { it[0].toInt() to it[1].toInt() } else null
    }
    val months = remember(Lang.current) { monthShortNames() }
    Column {
        RegLabel(label); Spacer(Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The month index is clamped to 0 to 11 so an out-of-range month number cannot index
            // past the names list.
            val monthText = parts?.let { months[(it.second - 1).coerceIn(0, 11)] } ?: T("Ay")
            // Options are keyed by the 1-based month number.
            val mOpts = months.mapIndexed { i, m -> (i + 1).toString() to m }
            // Picking a month before a year uses the current year, and picking a year before a
            // month uses month 1. Either pick alone therefore produces a full value.
            RegDropdown(monthText, parts != null, mOpts, Modifier.weight(1.2f)) { onChange(RegisterRules.ym(parts?.first ?: nowYear, it.toInt())) }

            val yearText = parts?.first?.toString() ?: T("Yıl")
            // Year options run from the current year down 45 years, newest first.
            val yOpts = (nowYear downTo nowYear - 45).map { it.toString() to it.toString() }
            RegDropdown(yearText, parts != null, yOpts, Modifier.weight(1.0f)) { onChange(RegisterRules.ym(it.toInt(), parts?.second ?: 1)) }

            // The chip is highlighted whenever ym is empty, because "" is the value it reports.
            if (presentOption) {
                Text(T("Halen"),
                    modifier = Modifier.height(hit).clip(RoundedCornerShape(hit / 2))
                        .background(if (ym.isEmpty()) p.ac else p.surf3)
                        .clickable { onChange("") }.padding(horizontal = 14.dp).wrapContentHeight(),
                    color = if (ym.isEmpty()) Color.White else p.tx3,
                    maxLines = 1,
                    style = archivo(13.0, 600))
            }
        }
    }
}

/* ─── Toggle row ─────────────────────────────────────────────────────────
   Title with an optional note below it and a trailing switch; tapping
   anywhere on the row flips the value. Switch uses the accent track when
   on, and an mut4 thumb on a w12 track without border when off.
   Draws a divider below the row when [divider] is set. */
@Composable
fun RegToggleRow(
    title: String,
    note: String? = null,
    isOn: Boolean,
    divider: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // Row taps send the inverted value through onChange, and the Switch sends its own new value to
    // the same callback. The caller decides the stored state either way.
    val palette = LocalPalette.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .clickable { onChange(!isOn) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(title, style = Ty.rowTitle, color = palette.tx)
                if (note != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        note,
                        style = archivo(11.5, 400, 0.0, 16.0),
                        color = palette.tx5,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Switch(
                checked = isOn,
                onCheckedChange = onChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = palette.ac,
                    uncheckedThumbColor = palette.mut4,
                    uncheckedTrackColor = palette.w12,
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
        }
        if (divider) Divider()
    }
}

// Counter row: a label, the value between minus and plus step buttons that keep it
// inside the range, and a divider below.
@Composable
fun RegCounter(label: String, value: Int, range: IntRange = 0..50, onChange: (Int) -> Unit) {
    // Both buttons clamp their result into range. With value 0 and range 0..50, a minus tap
    // reports 0 again, and at 50 a plus tap reports 50.
    val p = LocalPalette.current
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = p.tx, style = archivo(14.0, 600))
            Spacer(Modifier.width(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                RegStepButton("−") { onChange((value - 1).coerceIn(range.first, range.last)) }
                // Any value above zero is shown in the warning colour, and zero in the normal text
                // colour.
                Text("$value", Modifier.widthIn(min = 36.dp), color = if (value > 0) p.wn else p.tx, textAlign = TextAlign.Center,
                    style = mono(20.0, 700))
                RegStepButton("+") { onChange((value + 1).coerceIn(range.first, range.last)) }
            }
        }
        Divider()
    }
}

/**
 * Fixed 52 by 46dp pill button for the counter, with a 23dp radius so its ends are fully rounded.
 */
@Composable
private fun RegStepButton(sym: String, onClick: () -> Unit) {
  val p = LocalPalette.current
  Box(
    Modifier.size(52.dp, 46.dp).clip(RoundedCornerShape(23.dp)).background(p.surf3)
      .border(1.dp, p.w12, RoundedCornerShape(23.dp)).clickable(onClick = onClick),
    Alignment.Center,
  ) { Text(sym, color = p.tx, style = archivo(20.0, 600)) }
}

/**
 * selection holds option codes. Each row toggles its own code through onToggle and does not change
 * the list itself.
 */
@Composable
fun RegChips(options: List<Pair<String, String>>, selection: List<String>, onToggle: (String) -> Unit) {
  val p = LocalPalette.current
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    options.forEach { (code, name) ->
      val on = code in selection
      Row(
        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
          .background(if (on) p.ac.copy(alpha = 0.12f) else p.surf3)
          .border(1.dp, if (on) p.ac.copy(alpha = 0.4f) else p.w12, RoundedCornerShape(14.dp))
          .clickable { onToggle(code) }.padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The code sits in a fixed 26dp column so the names line up across rows. Only the name is
        // passed to T.
        Text(code, color = if (on) p.ac else p.tx3, style = mono(14.0, 700), modifier = Modifier.width(26.dp))
        Text(T(name), color = if (on) p.tx else p.tx3, style = archivo(14.0, 600), modifier = Modifier.weight(1f))
        CheckDot(on)
      }
    }
  }
}

// ── Tiny building blocks ───────────────────────────────────────────────

@Composable
fun CheckDot(on: Boolean, okColor: Color? = null, offColor: Color? = null) {
    // When on, the dot is filled with okColor (or accent) and shows a white check. When off, it is
    // transparent with an offColor (or w24) ring.
    val p = LocalPalette.current
    val ok = okColor ?: p.ac
    val bg = if (on) ok else Color.Transparent
    val border = if (on) ok else (offColor ?: p.w24)
    Box(
        modifier = Modifier.size(20.dp).clip(CircleShape).background(bg).border(1.5.dp, border, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (on) {
            Text("✓", color = Color.White, style = archivo(10.0, 700))
        }
    }
}

/**
 * Error panel with a heading and one bullet per entry. Each entry's text is rewritten through
 * localizedError.
 */
@Composable
fun RegErrors(errors: List<String>) {
    val p = LocalPalette.current
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(M.rCard))
            .background(p.dg.copy(alpha = 0.08f))
            .border(1.dp, p.dg.copy(alpha = 0.35f), RoundedCornerShape(M.rCard))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(T("EKSİK / HATALI").trUpper(), color = p.dg, style = Ty.crumb(11.0))
        for (e in errors) Row(verticalAlignment = Alignment.Top) {
            Text("•", color = p.dg, style = archivo(13.0, 700))
            Spacer(Modifier.width(8.dp))
            Text(localizedError(e), color = p.tx2, style = archivo(13.0, 600))
        }
    }
}

/**
 * Translates a registration error message; unknown values fall through to [T].
 */
fun localizedError(e: String): String {
    // Numbered messages ("3. …") keep their number and translate the rest.
    val dot = e.indexOf('.')
    // Only a non-empty, all-digit prefix before the first dot counts, and text must follow it. "3.
    // Foo" returns "3. " plus the result of T("Foo"), while ".Foo" and "3." fall through.
    if (dot > 0 && e.substring(0, dot).all { it.isDigit() } && dot + 1 < e.length) {
        return e.substring(0, dot) + ". " + T(e.substring(dot + 1).trim())
    }
    // Missing-document list: "Eksik belge: <label>, <label>, …" — each label is translated.
    if (e.startsWith("Eksik belge: ")) {
        // Labels are split on ", " and rejoined the same way, with each one passed to T. The
        // prefix is passed to T separately.
        val labels = e.removePrefix("Eksik belge: ").split(", ").joinToString(", ") { T(it) }
        return T("Eksik belge: ") + labels
    }
    // Employment-coverage sentence — a format template so the digits localize too.
    if (e.startsWith("Son 36 ayın")) {
        // The month count is read from the fourth space-separated word. "Son 36 ayın 24 ayı …"
        // gives 24. A non-numeric word there falls through to the plain lookup.
        val months = e.split(" ").getOrNull(3)?.toIntOrNull()
        if (months != null) {
            return T("Son 36 ayın %d ayı kapsanıyor · boşluklar için açıklama girin", months)
        }
    }
    // Anything else is looked up as-is.
    return T(e)
}

/**
 * Parmakla imza alanı. Noktalar 0..1 aralığında normalize tutulur; çizim
 * `strokes + active` üzerinden gerçek piksellere çevrilerek yapılır.
 */
@Composable
fun SignaturePad(
    strokes: List<List<SigPoint>>,
    height: Dp = 200.dp,
    onChange: (List<List<SigPoint>>) -> Unit,
) {
    // The caller owns strokes. This function holds only the stroke being drawn and the last
    // measured pixel size.
    val p = LocalPalette.current
    var active by remember { mutableStateOf<List<SigPoint>>(emptyList()) }
    // Starts at 1 by 1 so that dividing by it before measurement cannot divide by zero.
    var size by remember { mutableStateOf(Offset(1f, 1f)) }

    Box(
        Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(M.rCard))
            .background(p.surf3)
            .border(1.dp, p.w12, RoundedCornerShape(M.rCard)),
    ) {
        Canvas(
            Modifier.fillMaxSize().pointerInput(strokes.size) {
                // Alanın piksel boyutu, dokunma noktalarını normalize etmek için saklanır.
                size = Offset(this.size.width.toFloat(), this.size.height.toFloat())
                detectDragGestures(
                    onDragStart = { o ->
                        active = listOf(SigPoint((o.x / size.x).toDouble(), (o.y / size.y).toDouble()))
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        active = active + SigPoint(
                            (change.position.x / size.x).toDouble(),
                            (change.position.y / size.y).toDouble(),
                        )
                    },
                    onDragEnd = {
                        onChange(strokes + listOf(active))
                        active = emptyList()
                    },
                )
            },
            onDraw = {
                val w = this.size.width
                val h = this.size.height
                // strokes + aktif çizgiyi gerçek piksellere çevirir ve çizer.
                (strokes + listOf(active)).forEach { stroke ->
                    if (stroke.size >= 2) {
                        val path = Path()
                        stroke.forEachIndexed { i, pt ->
                            val x = (pt.x * w).toFloat(); val y = (pt.y * h).toFloat()
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(path, p.tx, style = Stroke(width = 4f, cap = StrokeCap.Round))
                    }
                }
            },
        )
        // The hint disappears as soon as a stroke is in progress or committed.
        if (strokes.isEmpty() && active.isEmpty()) {
            Text(
                T("Parmakla imzalayın"), Modifier.align(Alignment.Center),
                color = p.tx6, style = archivo(13.0, 500),
            )
        }
    }
}


/** Geçerli dilin yerel ayarında kısa ay adları listesi (Ocak'tan Aralık'a). */
fun monthShortNames(): List<String> {
    // Formats with the current language's locale, so the names follow the same language as
    // Lang.current.
    val fmt = SimpleDateFormat("MMM", Lang.current.locale)
    val cal = Calendar.getInstance()
    return (0..11).map { m ->
        cal.set(Calendar.DAY_OF_MONTH, 1); cal.set(Calendar.MONTH, m)
        fmt.format(cal.time)
    }
}
