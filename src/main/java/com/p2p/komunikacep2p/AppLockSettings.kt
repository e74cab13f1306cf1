/*
 * My profile's app lock and update settings: the 6-digit PIN lock, maximum failed attempts, lockout
 * minutes, the prank video and its clip (bundled or picked from the gallery), biometrics and the
 * manual update check.
 */
package com.p2p.komunikacep2p

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

@Composable
fun AppLockSettingsSection(chatViewModel: ChatViewModel) {
    val context = LocalContext.current
    // Each collectAsState value recomposes the section when the view model's flow emits, so the
    // controls follow the stored settings.
    val pinEnabled by chatViewModel.isPinLockEnabled.collectAsState()
    val maxAttempts by chatViewModel.maxFailedAttempts.collectAsState()
    val lockoutMinutes by chatViewModel.lockoutDurationMinutes.collectAsState()
    val prankEnabled by chatViewModel.showFullscreenPrank.collectAsState()
    val prankType by chatViewModel.prankVideoType.collectAsState()
    val biometricEnabled by chatViewModel.isBiometricEnabled.collectAsState()
    // Local UI state only: editingPin and the typed newPin reach the view model only when Uložit
    // PIN is pressed, and both are lost when the section leaves composition.
    var editingPin by remember { mutableStateOf(false) }
    var newPin by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text("Zámek aplikace", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The switch shows on while editing, before any PIN is saved; turning it off ends editing
        // and passes an empty PIN to setAppPin.
        SettingSwitch("Zamykat aplikaci PINem", pinEnabled || editingPin) { on ->
            if (on) editingPin = true else { editingPin = false; chatViewModel.setAppPin("") }
        }
        if (editingPin) {
            OutlinedTextField(
                value = newPin,
                onValueChange = { v -> newPin = v.filter { it.isDigit() }.take(6) },
                label = { Text("Nový 6-místný PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = { chatViewModel.setAppPin(newPin); newPin = ""; editingPin = false },
                enabled = newPin.length == 6
            ) { Text("Uložit PIN") }
        } else if (pinEnabled) {
            OutlinedButton(onClick = { editingPin = true }) { Text("Změnit PIN") }
        }
        // The view model is called on every keystroke that gives a positive number, e.g. typing
        // "12" calls it with 1 and then 12.
        NumberSetting("Maximální počet chybných pokusů", maxAttempts) { chatViewModel.setMaxFailedAttempts(it) }
        NumberSetting("Délka zablokování (minuty)", lockoutMinutes) { chatViewModel.setLockoutDurationMinutes(it) }
        SettingSwitch("Při zablokování přehrát video", prankEnabled) { chatViewModel.setPrankEnabled(it) }
        if (prankEnabled) {
            // Each pair is the stored type key and its label; a radio is selected when prankType
            // equals the key.
            listOf("nedotykat" to "Nedotýkat", "nedotykat_2" to "Nedotýkat 2", "blok" to "Blok", "custom" to "Vlastní video z galerie").forEach { (type, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Choosing custom does not set the type here: it asks MainActivity to open the
                    // gallery and passes a picked, non-null video to setCustomPrankVideo. If the
                    // context is not a MainActivity or nothing is picked, nothing changes.
                    RadioButton(
                        selected = prankType == type,
                        onClick = {
                            if (type == "custom") {
                                (context as? MainActivity)?.openGalleryForVideo { uri -> uri?.let { chatViewModel.setCustomPrankVideo(it) } }
                            } else {
                                chatViewModel.setPrankVideoType(type)
                            }
                        }
                    )
                    Text(label)
                }
            }
        }
        SettingSwitch("Odemykat biometrií (otisk prstu)", biometricEnabled) { chatViewModel.setBiometricEnabled(it) }
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedButton(onClick = { chatViewModel.checkForUpdates(true) }, modifier = Modifier.fillMaxWidth()) {
            Text("Zkontrolovat aktualizace")
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all leftover width, pushing the Switch to the row's end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun NumberSetting(label: String, value: Int, onChange: (Int) -> Unit) {
    // Keyed on value, so the text resets to the stored number when value changes from outside and
    // keeps the user's typing otherwise.
    var text by remember(value) { mutableStateOf(value.toString()) }
    // At most three digits, so reported values run 1 to 999; an empty field or 0 is shown but not
    // reported, e.g. clearing "5" leaves the stored 5.
    OutlinedTextField(
        value = text,
        onValueChange = { v ->
            text = v.filter { it.isDigit() }.take(3)
            text.toIntOrNull()?.takeIf { it > 0 }?.let(onChange)
        },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
