/*
 * Small pieces of the group chat: a member's role chip and a sender's round avatar.
 */
package com.p2p.komunikacep2p.ui.chat

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.p2p.komunikacep2p.data.GroupMember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun GroupMemberBadge(member: GroupMember) {
    GroupMemberRoleText(member)()
}

@Composable
fun SenderAvatarThumb(avatarPath: String?, displayName: String) {
    val context = LocalContext.current
    val avatarBitmap = remember(avatarPath) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(avatarPath) {
        if (avatarPath != null) withContext(Dispatchers.IO) { loadSenderAvatar(avatarPath, context, avatarBitmap) }
    }
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center
    ) {
        val bitmap = avatarBitmap.value
        if (bitmap != null) Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(displayName.take(1).uppercase(), fontWeight = FontWeight.Bold)
    }
}
