/*
 * Lets the user pick a new profile photo from the gallery and stores it for the active identity.
 */
package com.p2p.komunikacep2p.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.p2p.komunikacep2p.MainActivity
import com.p2p.komunikacep2p.ProfileAvatar
import com.p2p.komunikacep2p.ui.chat.ChatViewModel

/**
 * The avatar shown here comes from activeIdentity, so a stored pick appears as soon as
 * updateAvatar changes the identity.
 */
@Composable
fun AvatarPickerScreen(chatViewModel: ChatViewModel, onNavigateBack: () -> Unit) {
    // as? yields null when the context is not a MainActivity, and then the gallery button does
    // nothing.
    val mainActivity = LocalContext.current as? MainActivity
    // While no identity is loaded, identity is null and ProfileAvatar receives a null path.
    val identity by chatViewModel.activeIdentity.collectAsState()
    Surface(color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
        ) {
            ProvideTextStyle(MaterialTheme.typography.headlineSmall) {
                AvatarPickerScreenSingletons.titleText()
            }
            ProfileAvatar(identity?.avatarPath, 160.dp)
            // MainActivity runs the gallery pick and calls back with the chosen uri. A cancelled
            // pick delivers null and is ignored, otherwise updateAvatar receives the uri.
            Button(
                onClick = { mainActivity?.openGalleryForAvatar { uri -> if (uri != null) chatViewModel.updateAvatar(uri) } },
                modifier = Modifier.fillMaxWidth(),
                content = AvatarPickerScreenSingletons.pickPhotoButtonContent
            )
            // Back only navigates, because the photo was already stored when it was picked.
            TextButton(onClick = onNavigateBack, content = AvatarPickerScreenSingletons.backButtonContent)
        }
    }
}
