/*
 * Renders a one-time registration form that collects a nickname, a country from a fixed list, a
 * profile photo picked through the hosting MainActivity, and three consent checkboxes, then
 * reports the result through onRegistrationSuccess. All form state is remembered mutable state
 * local to this composable, so it survives recomposition but not leaving the composition. The
 * submit button is enabled only while the derived isFormValid flag holds. Ordinary nicknames
 * complete at once with the regular role, while reserved nicknames open a password dialog that
 * must succeed before the callback runs with the administrator role. Both callback calls pass an
 * empty userId.
 */
package com.p2p.komunikacep2p.ui.registration

import android.net.Uri
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.MainActivity

@Composable
fun RegistrationScreen(
    onRegistrationSuccess: (username: String, country: String, role: String, userId: String, profileImageUri: Uri?) -> Unit
) {
    val context = LocalContext.current
    // The as? cast yields null when the composable is hosted by any other context, and then
    // tapping the avatar circle does nothing, because the gallery call below goes through ?.
    val mainActivity = context as? MainActivity 

    var username by remember { mutableStateOf("") }
    // Starts as the first entry of countryList and changes only through menu items, so the country
    // passed out is always one of the list entries.
    var country by remember { mutableStateOf("Česká republika") }
    // Set by the anchor field's onExpandedChange and reset to false when the menu is dismissed or
    // an item is picked.
    var expanded by remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    // Cleared only after a wrong attempt, so closing the dialog with the dismiss button keeps the
    // typed text for the next time it opens.
    var enteredPassword by remember { mutableStateOf("") }
    
    // Each of the three consent flags is required by isFormValid, and each can be flipped either
    // by its checkbox or by tapping anywhere on its row.
    var isAdult by remember { mutableStateOf(false) }
    var showTermsDialog by remember { mutableStateOf(false) }
    // Besides its checkbox and row, the terms dialog's confirm button can set this flag, but only
    // to true.
    var acceptedTerms by remember { mutableStateOf(false) }
    var acceptedNoIllegal by remember { mutableStateOf(false) }

    // The Uri alone decides whether a photo counts as chosen, and the bitmap is used only for the
    // preview. Because the Uri is assigned before decoding, a stream that yields no bitmap still
    // meets the photo requirement while the circle keeps showing the add icon.
    var profileImageUri by remember { mutableStateOf<Uri?>(null) }
    var profileImageBitmap by remember { mutableStateOf<ImageBitmap?>(null) }

    // The first entry must match the initial value of country, otherwise the field would start on
    // a value the menu does not offer.
    val countryList = listOf("Česká republika", "Slovensko", "Německo", "Rakousko", "Polsko", "Velká Británie", "Francie", "Itálie", "Španělsko", "Švýcarsko", "Nizozemsko", "Belgie", "Švédsko", "Norsko", "Finsko", "Dánsko", "Ukrajina", "Rumunsko", "Řecko", "Chorvatsko", "USA", "Kanada", "Mexiko", "Brazílie", "Argentina", "Kolumbie", "Chile", "Peru", "Japonsko", "Jižní Korea", "Čína", "Indie", "Vietnam", "Thajsko", "Indonésie", "Izrael", "Turecko", "Spojené arabské emiráty", "Egypt", "Jihoafrická republika", "Maroko", "Nigérie", "Keňa", "Tunisko", "Ghana", "Senegal", "Ostatní / Jiné")

    // Reserved nicknames get the administrator role
    val autoRole = remember(username) {
        // The remember key recomputes this value only when username changes. The comparison runs
        // on the trimmed name and ignores case, so " warden " shows the administrator label. The
        // value is only displayed: the role actually reported is decided again in the button
        // handler and the password dialog.
        val cleanName = username.trim()
        if (cleanName.equals("Sentinel", ignoreCase = true) || 
            cleanName.equals("Sentinel1", ignoreCase = true) || 
            cleanName.equals("Warden", ignoreCase = true)) {
            "Administrátor (SA)"
        } else {
            "Běžný Uživatel"
        }
    }

    // The length check uses the trimmed name. For example, "  abcd " trims to 4 characters and
    // fails, while "abcde" passes once a photo is chosen and all three boxes are ticked.
    val isFormValid = username.trim().length >= 5 && profileImageUri != null && isAdult && acceptedTerms && acceptedNoIllegal

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Prvotní Registrace P2P", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.height(4.dp))
        Text("Zadejte své údaje pro vytvoření anonymního P2P účtu.", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(modifier = Modifier.height(20.dp))

        // The background stays in the error colour until a photo Uri exists, mirroring the photo
        // part of isFormValid.
        Box(
            modifier = Modifier
                .size(110.dp)
                .clip(CircleShape)
                .background(
                    if (profileImageUri == null) MaterialTheme.colorScheme.errorContainer 
                    else MaterialTheme.colorScheme.primaryContainer
                )
                .clickable {
                    // The picker result arrives later through this callback. A null uri leaves the
                    // previous selection untouched.
                    mainActivity?.openGalleryForAvatar { uri ->
                        if (uri != null) {
                            try {
                                profileImageUri = uri
                                // An exception from opening or decoding lands in the catch with
                                // profileImageUri already updated, so the form can still count the
                                // photo as chosen.
                                val inputStream = context.contentResolver.openInputStream(uri)
                                profileImageBitmap = android.graphics.BitmapFactory.decodeStream(inputStream)?.asImageBitmap()
                                inputStream?.close()
                                android.widget.Toast.makeText(context, "Fotka úspěšně nahrána", android.widget.Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                android.widget.Toast.makeText(context, "Chyba při nahrávání fotky: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The !! reads the same state that was just checked within this composition, so it
            // cannot be null here.
            if (profileImageBitmap != null) {
                Image(
                    bitmap = profileImageBitmap!!,
                    contentDescription = "Profilová fotka",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop
                )
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Přidat fotku", tint = MaterialTheme.colorScheme.onErrorContainer)
                    Text("Vybrat fotku", color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 10.sp)
                }
            }
        }
        
        // This helper text switches on the Uri rather than the bitmap, so it can report a photo as
        // chosen even while the circle shows no preview.
        if (profileImageUri == null) {
            Text("* Profilová fotka je POVINNÁ", color = MaterialTheme.colorScheme.error, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        } else {
            Text("Fotka vybrána (klikněte pro změnu)", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
        Spacer(modifier = Modifier.height(16.dp))

        // The error state shows only for a non-blank name shorter than 5 trimmed characters, so an
        // empty field shows no error although it still fails isFormValid.
        OutlinedTextField(value = username, onValueChange = { username = it }, label = {  }, modifier = Modifier.fillMaxWidth(), singleLine = true, isError = username.isNotBlank() && username.trim().length < 5)
        Spacer(modifier = Modifier.height(8.dp))

        // The box toggles the expanded flag on each request, and the menu closes itself through
        // onDismissRequest or an item click.
        ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()) {
            // The field is read-only and serves only as the menu anchor, so country can change
            // only through the items below.
            OutlinedTextField(value = country, onValueChange = {}, readOnly = true, label = {  }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }, modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true).fillMaxWidth())
            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                countryList.forEach { selectedCountry -> DropdownMenuItem(text = { Text(selectedCountry) }, onClick = { country = selectedCountry; expanded = false }) }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))

        // This field previews autoRole and never feeds back into the form. It is read-only, so the
        // user cannot override the role here.
        OutlinedTextField(
            value = autoRole,
            onValueChange = {},
            label = {  },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            readOnly = true,
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Both the row click and the checkbox flip the same flag, so tapping either one toggles
        // it.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { isAdult = !isAdult },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = isAdult, onCheckedChange = { isAdult = it })
            Spacer(modifier = Modifier.width(4.dp))
            Text("Potvrzuji, že je mi více než 18 let (18+)", color = Color.White, fontSize = 12.sp)
        }

        Row(
            modifier = Modifier.fillMaxWidth().clickable { acceptedNoIllegal = !acceptedNoIllegal },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = acceptedNoIllegal, onCheckedChange = { acceptedNoIllegal = it })
            Spacer(modifier = Modifier.width(4.dp))
            Text("Slibuji, že nebudu nahrávat nevhodný či nezákonný obsah.", color = Color.White, fontSize = 12.sp)
        }

        Row(
            modifier = Modifier.fillMaxWidth().clickable { acceptedTerms = !acceptedTerms },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = acceptedTerms, onCheckedChange = { acceptedTerms = it })
            Spacer(modifier = Modifier.width(4.dp))
            Row {
                Text("Souhlasím s ", color = Color.White, fontSize = 12.sp)
                // The inner clickable takes the tap, so tapping this text opens the terms dialog
                // instead of toggling the row's checkbox.
                Text(
                    text = "Smluvními podmínkami",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { showTermsDialog = true }
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        Button(
            onClick = {
                if (isFormValid) {
                    // This repeats the three case-insensitive reserved-name comparisons from
                    // autoRole. The two lists must stay identical, or the displayed role and the
                    // reported role will disagree.
                    val cleanName = username.trim()
                    val isSaName = cleanName.equals("Sentinel", ignoreCase = true) || cleanName.equals("Sentinel1", ignoreCase = true) || cleanName.equals("Warden", ignoreCase = true)

                    if (isSaName) {
                        // Reserved names do not complete here; completion is deferred to the
                        // password dialog's confirm button.
                        showPasswordDialog = true 
                    } else {
                        // Regular names finish immediately with the trimmed name and country, the
                        // regular role, an empty userId and the chosen photo Uri.
                        onRegistrationSuccess(cleanName, country.trim(), "Běžný Uživatel", "", profileImageUri)
                    }
                } else {
                    android.widget.Toast.makeText(context, "Vyplňte přezdívku (min 5 znaků), vyberte profilovou fotku a potvrďte souhlasy!", android.widget.Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = isFormValid
        ) {  }
    }

    // This dialog opens only from the submit button for a reserved name, and it reads username at
    // confirm time rather than at the moment it opened.
    if (showPasswordDialog) {
        AlertDialog(
            onDismissRequest = { showPasswordDialog = false },
            title = {  },
            text = {
                Column {
                    Text("Přezdívka '${username.trim()}' je vyhrazena pro administrátora (SA). Zadejte heslo:")
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(value = enteredPassword, onValueChange = { enteredPassword = it }, label = {  }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (enteredPassword == "<ADMIN_PASSWORD>") {
                        // The dialog is hidden before the callback runs, so it is already closed
                        // if the caller navigates away.
                        showPasswordDialog = false
                        onRegistrationSuccess(username.trim(), country.trim(), "Administrátor (SA)", "", profileImageUri)
                    } else {
                        // A wrong password clears the field and closes the dialog but leaves the
                        // form intact. Submitting again with the same reserved name reopens the
                        // dialog.
                        android.widget.Toast.makeText(context, "Nesprávné heslo! Zvolte jinou přezdívku.", android.widget.Toast.LENGTH_LONG).show()
                        enteredPassword = ""; showPasswordDialog = false
                    }
                }) { }
            },
            dismissButton = { TextButton(onClick = { showPasswordDialog = false }) {  } }
        )
    }

    // Confirming this dialog marks the terms as accepted, while dismissing it leaves acceptedTerms
    // unchanged.
    if (showTermsDialog) {
        AlertDialog(
            onDismissRequest = { showTermsDialog = false },
            title = {  },
            text = {
                
            },
            confirmButton = {
                Button(onClick = { acceptedTerms = true; showTermsDialog = false }) { }
            }
        )
    }
}
