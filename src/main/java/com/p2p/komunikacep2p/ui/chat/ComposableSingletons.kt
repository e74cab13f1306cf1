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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal, so these values are reachable only inside this module, and as an object every property
 * is a single shared instance.
 */
internal object ComposableSingletons {
    val backIcon: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zpět")
    }

    val groupMenuIcon: @Composable () -> Unit = {
            Icon(Icons.Default.MoreVert, "Správa skupiny")
    }

    /**
     * The 16.dp size keeps this close icon smaller than the default icon size, unlike the back and
     * menu icons above, which set no modifier.
     */
    val unpinIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close, 
            contentDescription = "Odpnout",
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * The RowScope receiver means it can fill only a slot typed RowScope.() -> Unit, such as a
     * material3 Button content. The error color is read from MaterialTheme at composition time, so
     * it follows whichever theme wraps the caller.
     */
    val clearAllText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Vymazat vše",
            color = MaterialTheme.colorScheme.error,
            fontSize = 10.sp
        )
    }

    val cancelReplyIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close, 
            "Zrušit odpověď",
            modifier = Modifier.size(16.dp)
        )
    }

    val attachIcon: @Composable () -> Unit = {
            Icon(Icons.Default.Add, "Připojit")
    }

    val pickMediaText: @Composable () -> Unit = {
        Text("Vybrat fotky / videa (Mřížka)")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and rely on the nearby text label.
     */
    val pickMediaIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
    }

    val pickFilesText: @Composable () -> Unit = {
        Text("Vybrat soubory / dokumenty")
    }

    val pickFilesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
    }

    val voiceMessageText: @Composable () -> Unit = {
        Text("Nahrát hlasovou zprávu")
    }

    /**
     * Pairs the Call icon with the voice-message label, unlike the other attachment rows, which
     * use Add.
     */
    val voiceMessageIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Call, contentDescription = null)
    }

    val videoText: @Composable () -> Unit = {
        Text("Nahrát video")
    }

    val videoIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
    }

    val groupMessagePlaceholder: @Composable () -> Unit = {
        Text("Napsat skupinovou zprávu...")
    }

    /**
     * The tint is fixed to white rather than taken from the theme, so it stays readable only on a
     * dark or colored background.
     */
    val sendIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Odeslat", tint = Color.White)
    }

    /**
     * Shares the white tint of the send icon, and its description says that stopping also sends.
     */
    val stopAndSendIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Zastavit a odeslat", tint = Color.White)
    }

    /**
     * Gray and 12.sp are hard-coded, so this notice ignores theme and dark-mode colors.
     */
    val adminsOnlyNotice: @Composable () -> Unit = {
        Text(
            "Tento kanál je určen pouze pro oznámení administrátorů.",
            modifier = Modifier.padding(12.dp),
            color = Color.Gray,
            fontSize = 12.sp
        )
    }

    val groupDetailTitle: @Composable () -> Unit = {
            Text("Detail Skupiny & Členové")
    }

    /**
     * Icon, then a 6.dp spacer, then text, laid out in that order inside the row; dropping the
     * spacer would put the label flush against the icon.
     */
    val addMoreMembersButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Přidat další členy do skupiny")
    }

    val closeText: @Composable RowScope.() -> Unit = {
            Text("Zavřít")
    }

    val addMembersTitle: @Composable () -> Unit = {
        Text("Přidat členy do skupiny")
    }

    val addSelectedText: @Composable RowScope.() -> Unit = {
        Text("Přidat vybrané")
    }

    /**
     * Same content as cancelLinkText; both are kept as separate instances.
     */
    val cancelText: @Composable RowScope.() -> Unit = {
            Text("Zrušit")
    }

    val externalLinkTitle: @Composable () -> Unit = {
        Text("Otevřít externí odkaz?", fontWeight = FontWeight.Bold)
    }

    val openInBrowserText: @Composable RowScope.() -> Unit = {
        Text("Otevřít v prohlížeči")
    }

    val cancelLinkText: @Composable RowScope.() -> Unit = {
            Text("Zrušit")
    }
}
