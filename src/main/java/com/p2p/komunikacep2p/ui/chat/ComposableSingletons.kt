/*
 * Holds fixed composable lambdas, icons and text labels with Czech wording, for the chat screen:
 * navigation, unpinning, replies, attachments, sending, group management and an external-link
 * prompt. Each value is built once when the object initializes and can be handed to any composable
 * slot of matching type, so the same instance is reused on every recomposition. The lambdas share
 * no state and take no parameters. Those typed with a RowScope receiver fit row-shaped content
 * slots, and the rest fit plain composable slots.
 */
package com.p2p.komunikacep2p.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal, so these values are reachable only inside this module, and as an object every property
 * is a single shared instance.
 */
internal object ComposableSingletons {
    val `lambda-1`: @Composable () -> Unit = {
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack, "Zpět")
    }

    val `lambda-2`: @Composable () -> Unit = {
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.MoreVert, "Správa skupiny")
    }

    /**
     * The 16.dp size keeps this close icon smaller than the default icon size, unlike the back and
     * menu icons above, which set no modifier.
     */
    val `lambda-3`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Close, 
            contentDescription = "Odpnout",
            modifier = androidx.compose.ui.Modifier.size(16.dp)
        )
    }

    /**
     * The RowScope receiver means it can fill only a slot typed RowScope.() -> Unit, such as a
     * material3 Button content. The error color is read from MaterialTheme at composition time, so
     * it follows whichever theme wraps the caller.
     */
    val `lambda-4`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Vymazat vše",
            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
            fontSize = 10.sp
        )
    }

    val `lambda-5`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Default.Close, 
            "Zrušit odpověď",
            modifier = androidx.compose.ui.Modifier.size(16.dp)
        )
    }

    val `lambda-6`: @Composable () -> Unit = {
            androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Add, "Připojit")
    }

    val `lambda-7`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Vybrat fotky / videa (Mřížka)")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and rely on the nearby text label.
     */
    val `lambda-8`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Add, contentDescription = null)
    }

    val `lambda-9`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Vybrat soubory / dokumenty")
    }

    val `lambda-10`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Add, contentDescription = null)
    }

    val `lambda-11`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Nahrát hlasovou zprávu")
    }

    /**
     * Pairs the Call icon with the voice-message label, unlike the other attachment rows, which
     * use Add.
     */
    val `lambda-12`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Call, contentDescription = null)
    }

    val `lambda-13`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Nahrát video")
    }

    val `lambda-14`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Add, contentDescription = null)
    }

    val `lambda-15`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Napsat skupinovou zprávu...")
    }

    /**
     * The tint is fixed to white rather than taken from the theme, so it stays readable only on a
     * dark or colored background.
     */
    val `lambda-16`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.AutoMirrored.Filled.Send, contentDescription = "Odeslat", tint = androidx.compose.ui.graphics.Color.White)
    }

    /**
     * Shares the white tint of the send icon, and its description says that stopping also sends.
     */
    val `lambda-17`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Close, contentDescription = "Zastavit a odeslat", tint = androidx.compose.ui.graphics.Color.White)
    }

    /**
     * Gray and 12.sp are hard-coded, so this notice ignores theme and dark-mode colors.
     */
    val `lambda-18`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            "Tento kanál je určen pouze pro oznámení administrátorů.",
            modifier = androidx.compose.ui.Modifier.padding(12.dp),
            color = androidx.compose.ui.graphics.Color.Gray,
            fontSize = 12.sp
        )
    }

    val `lambda-19`: @Composable () -> Unit = {
            androidx.compose.material3.Text("Detail Skupiny & Členové")
    }

    /**
     * Icon, then a 6.dp spacer, then text, laid out in that order inside the row; dropping the
     * spacer would put the label flush against the icon.
     */
    val `lambda-20`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Add, null, modifier = androidx.compose.ui.Modifier.size(16.dp))
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
        androidx.compose.material3.Text("Přidat další členy do skupiny")
    }

    val `lambda-21`: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text("Zavřít")
    }

    val `lambda-22`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Přidat členy do skupiny")
    }

    val `lambda-23`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Přidat vybrané")
    }

    /**
     * Same content as the last value; both are kept as separate instances.
     */
    val `lambda-24`: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text("Zrušit")
    }

    val `lambda-25`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Otevřít externí odkaz?", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
    }

    val `lambda-26`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Otevřít v prohlížeči")
    }

    val `lambda-27`: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text("Zrušit")
    }
}
