package com.zenriro.driver.features.register

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenriro.driver.app.T
import com.zenriro.driver.app.theme.LocalPalette
import com.zenriro.driver.app.theme.Ty
import com.zenriro.driver.app.theme.mono
import com.zenriro.driver.app.theme.trUpper
import com.zenriro.driver.domain.RegisterRules
import java.util.Calendar

// Vehicle step of the registration flow: vehicle details, and for owner-operators
// the authority documents plus insurance and inspection dates.

@Composable
fun RegStepVehicle(m: RegisterModel) {
    val palette = LocalPalette.current
    val vehicle = m.draft.vehicle
    // Read once per entry into composition, so the year does not advance while this screen stays
    // open. Both expiry pickers offer years from nowYear+5 down to nowYear: six years, newest
    // first, and no past year.
    val nowYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    RegSection(T("ARAÇ")) {
        // The callbacks are remembered per model, so each field keeps the same lambda across
        // recompositions and only gets a new one when m changes.
        RegToggleRow(T("Kendi aracım (owner-operator)"), T("Kapalıysa şirket aracı: yalnız araç numarası girilir."),
            vehicle.ownerOperator, false, remember(m) { { v: Boolean -> m.vehicle { it.copy(ownerOperator = v) } } })
        // The unit number is filtered through RegisterRules.digits on every change and capped at 4
        // characters. It may be left empty.
        RegField(T("Araç (unit) numarası"), vehicle.unit, remember(m) { { v: String -> m.vehicle { it.copy(unit = RegisterRules.digits(v)) } } },
            placeholder = "4402", keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None, maxLength = 4,
            helper = T("4 hane · erişim kodunuz OL-DRV-#### olur. Boş bırakılabilir; sevkiyat atar."))
        // The access-code row appears only when accessCode returns a value for the current unit
        // text.
        RegisterRules.accessCode(vehicle.unit)?.let { code ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(trUpper(T("ERİŞİM KODU")), style = Ty.crumb(11.0), color = palette.tx5)
                Spacer(Modifier.width(8.dp))
                Text(code, style = mono(14.0, 600), color = palette.ac)
            }
        }
        if (vehicle.ownerOperator) {
            // The VIN is uppercased in the handler as well as by the keyboard, so pasted lowercase
            // text is stored in capitals too.
            RegField("VIN", vehicle.vin, remember(m) { { v: String -> m.vehicle { it.copy(vin = v.uppercase()) } } },
                placeholder = T("17 karakter"), capitalization = KeyboardCapitalization.Characters, maxLength = 17)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                RegField(T("Plaka"), vehicle.plate, remember(m) { { v: String -> m.vehicle { it.copy(plate = v.uppercase()) } } },
                    modifier = Modifier.weight(1f), capitalization = KeyboardCapitalization.Characters)
                RegMenuField(T("Eyalet"), RegisterRules.states, vehicle.plateState, Modifier.weight(1f),
                    onSelect = remember(m) { { v: String -> m.vehicle { it.copy(plateState = v) } } })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The year is limited to digits and 4 characters here, with no range check.
                RegField(T("Yıl"), vehicle.year, remember(m) { { v: String -> m.vehicle { it.copy(year = RegisterRules.digits(v)) } } },
                    placeholder = "2021", keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None,
                    maxLength = 4, modifier = Modifier.weight(1f))
                RegField(T("Marka"), vehicle.make, remember(m) { { v: String -> m.vehicle { it.copy(make = v) } } },
                    placeholder = "Freightliner", modifier = Modifier.weight(1.4f))
            }
            RegField(T("Model"), vehicle.model, remember(m) { { v: String -> m.vehicle { it.copy(model = v) } } },
                placeholder = "Cascadia")
        }
    }
    // Authority and insurance sections exist only for owner-operators. Company drivers see the
    // note instead.
    if (vehicle.ownerOperator) {
        RegSection(T("YETKİ BELGELERİ")) {
            RegField(T("USDOT numarası"), vehicle.usdot, remember(m) { { v: String -> m.vehicle { it.copy(usdot = RegisterRules.digits(v)) } } },
                keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None)
            RegField(T("MC numarası (isteğe bağlı)"), vehicle.mc, remember(m) { { v: String -> m.vehicle { it.copy(mc = RegisterRules.digits(v)) } } },
                keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None,
                helper = T("Taşıyıcıya kiralı (leased) çalışıyorsanız boş bırakın."))
            RegToggleRow(T("IFTA kaydı var"), T("International Fuel Tax Agreement çıkartması."),
                vehicle.ifta, false, remember(m) { { v: Boolean -> m.vehicle { it.copy(ifta = v) } } })
        }
        RegSection(T("SİGORTA VE MUAYENE")) {
            RegField(T("Sigorta şirketi"), vehicle.insurer, remember(m) { { v: String -> m.vehicle { it.copy(insurer = v) } } })
            RegField(T("Poliçe numarası"), vehicle.policyNo, remember(m) { { v: String -> m.vehicle { it.copy(policyNo = v.uppercase()) } } },
                capitalization = KeyboardCapitalization.Characters)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Coverage amounts are stored as plain digit strings. Commas or a currency sign
                // typed by the user are filtered through digits, as the placeholders suggest.
                RegField(T("Sorumluluk teminatı ($)"), vehicle.liability,
                    remember(m) { { v: String -> m.vehicle { it.copy(liability = RegisterRules.digits(v)) } } },
                    placeholder = "1000000", keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None,
                    modifier = Modifier.weight(1f))
                RegField(T("Kargo teminatı ($)"), vehicle.cargo,
                    remember(m) { { v: String -> m.vehicle { it.copy(cargo = RegisterRules.digits(v)) } } },
                    placeholder = "100000", keyboard = KeyboardType.Number, capitalization = KeyboardCapitalization.None,
                    modifier = Modifier.weight(1f))
            }
            RegDateField(T("Sigorta bitiş tarihi"), vehicle.insuranceExpires,
                remember(m) { { v: Long? -> m.vehicle { it.copy(insuranceExpires = v) } } },
                range = (nowYear + 5) downTo nowYear)
            RegDateField(T("Yıllık DOT muayenesi bitiş"), vehicle.inspectionExpires,
                remember(m) { { v: Long? -> m.vehicle { it.copy(inspectionExpires = v) } } },
                range = (nowYear + 5) downTo nowYear)
        }
    } else {
        RegNote(T("Şirket sürücüsü: sigorta, ruhsat ve muayene belgeleri taşıyıcıda; bu adımda başka alan yok."))
    }
}
