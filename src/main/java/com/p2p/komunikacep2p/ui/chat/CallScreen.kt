/*
 * The call overlay drawn above every screen; it draws nothing while no call runs.
 */
package com.p2p.komunikacep2p.ui.chat

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.komunikacep2p.data.PeerProfile
import com.p2p.komunikacep2p.network.CallState
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * This exposes the filled microphone icon to the rest of the module and resolves it on each
 * access.
 */
internal val micVector: ImageVector get() = Icons.Filled.Mic

/**
 * Red marks reject and hang-up, and green marks accept and sending a voicemail.
 */
private val callRed = Color(0xFFE53935)
private val callGreen = Color(0xFF43A047)

@Composable
fun CallScreen(
    callState: CallState,
    chatViewModel: ChatViewModel,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onEndCall: () -> Unit
) {
    // Idle draws nothing, and a state whose callPeerId() gives null also draws nothing.
    if (callState is CallState.Idle) return
    val peerId = callState.callPeerId() ?: return
    // Both holders are keyed on peerId, so a call with another peer starts with no profile and no
    // avatar instead of showing the previous peer's.
    val peer = remember(peerId) { mutableStateOf<PeerProfile?>(null) }
    val avatarBitmap = remember(peerId) { mutableStateOf<ImageBitmap?>(null) }
    // The profile is read on the IO dispatcher. The avatar is loaded only when that profile has an
    // avatarPath; otherwise the grey initial circle stays.
    LaunchedEffect(peerId) {
        withContext(Dispatchers.IO) {
            peer.value = chatViewModel.peerProfileDao.getPeer(peerId)
            peer.value?.takeIf { it.avatarPath != null }?.let { loadAvatarBitmap(it, avatarBitmap) }
        }
    }
    // Until the profile arrives, or when the peer has no stored profile, the raw peer id is shown
    // as the name.
    val name = peer.value?.name ?: peerId

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF1C1B1F)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(vertical = 64.dp, horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val bmp = avatarBitmap.value
                if (bmp != null) {
                    Image(bmp, contentDescription = null, modifier = Modifier.size(120.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                } else {
                    Box(Modifier.size(120.dp).clip(CircleShape).background(Color.Gray), contentAlignment = Alignment.Center) {
                        // The circle shows the first character of the name in upper case.
                        Text(name.take(1).uppercase(), color = Color.White, fontSize = 48.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text(name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Every non-idle state has its own status line; InCall shows a running timer
                // instead of fixed text.
                when (callState) {
                    is CallState.Incoming -> CallStatusText(if (callState.isVideo) "Příchozí videohovor" else "Příchozí hovor")
                    is CallState.Outgoing -> CallStatusText("Vytáčení…")
                    is CallState.InCall -> CallTimer(callState.startTime)
                    is CallState.VoicemailRecording -> CallStatusText("Nahrávání hlasového vzkazu…")
                    else -> {}
                }
            }
            // The lower half depends on the state: a swipe control for an incoming call, a tone
            // and hang-up for an outgoing call, full controls during the call, and send plus
            // hang-up while recording a voicemail.
            when (callState) {
                is CallState.Incoming -> SwipeToAnswer(onAccept, onReject)
                is CallState.Outgoing -> {
                    // The tone plays only while this Outgoing branch is composed. A change to any
                    // other state removes the branch and disposes its effect.
                    RingbackTone()
                    EndCallButton(onEndCall)
                }
                is CallState.InCall -> InCallControls(chatViewModel, onEndCall)
                is CallState.VoicemailRecording -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The green button hands the recorded voicemail to calls.sendVoicemail; the
                    // separate red button below it is the hang-up.
                    Button(
                        onClick = { chatViewModel.calls.sendVoicemail() },
                        colors = ButtonDefaults.buttonColors(containerColor = callGreen),
                        content = CallScreenSingletons.endCallButtonContent
                    )
                    Spacer(Modifier.height(24.dp))
                    EndCallButton(onEndCall)
                }
                else -> {}
            }
        }
    }
}

@Composable
private fun CallStatusText(text: String) {
    Text(text, color = Color.White.copy(alpha = 0.7f), fontSize = 16.sp)
}

@Composable
private fun CallTimer(startTime: Long) {
    // The current time is stored as state, so each update redraws the elapsed duration.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop ticks once a second, restarts when startTime changes, and is cancelled when the
    // timer leaves composition.
    LaunchedEffect(startTime) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Elapsed milliseconds are passed as a difference. For example, a call started 65,000 ms ago
    // passes 65000 to formatCallDuration.
    CallStatusText(formatCallDuration(now - startTime))
}

@Composable
private fun EndCallButton(onEndCall: () -> Unit) {
    // The hang-up control is a 72 dp red circle that calls onEndCall directly.
    IconButton(onClick = onEndCall, modifier = Modifier.size(72.dp).clip(CircleShape).background(callRed)) {
        CallScreenSingletons.endCallIcon()
    }
}

@Composable
private fun SwipeToAnswer(onAccept: () -> Unit, onReject: () -> Unit) {
    // The knob's horizontal drag distance starts at zero and is shared with detectSwipeAnswer,
    // which receives both callbacks.
    val dragOffset = remember { mutableFloatStateOf(0.0f) }
    Box(
        modifier = Modifier.width(300.dp).height(72.dp).clip(RoundedCornerShape(36.dp)).background(Color.White.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Odmítnout", color = callRed)
            Text("Přijmout", color = callGreen)
        }
        Box(
            modifier = Modifier
                .offset { IntOffset(dragOffset.floatValue.roundToInt(), 0) }
                .size(60.dp)
                .clip(CircleShape)
                .background(Color.White)
                .testTag("callSwipeKnob")
                .pointerInput(onAccept, onReject) { detectSwipeAnswer(onAccept, onReject, dragOffset) },
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Call, contentDescription = null, tint = callGreen)
        }
    }
}

@Composable
private fun RingbackTone() {
    DisposableEffect(Unit) {
        // The holder carries the generator, or null when creating or starting it throws, into
        // ToneGeneratorDisposable, which is what the effect returns for disposal.
        val toneGen = Ref.ObjectRef<ToneGenerator?>()
        toneGen.element = try {
            // The tone uses the voice call stream at volume 80 on ToneGenerator's 0–100 scale and
            // starts at once.
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).also { it.startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        } catch (e: Exception) {
            null
        }
        ToneGeneratorDisposable(toneGen)
    }
}

@Composable
private fun InCallControls(chatViewModel: ChatViewModel, onEndCall: () -> Unit) {
    val context = LocalContext.current
    // The audio manager is switched to communication mode while the controls are composed, and
    // AudioModeResetEffect receives the manager, or null when none was available, for disposal.
    DisposableEffect(Unit) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        AudioModeResetEffect(audioManager)
    }
    // The mute state is local and starts as on each time the controls appear; it is not read back
    // from webRtcManager.
    var micOn by remember { mutableStateOf(true) }
    Row(horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each tap flips the local flag and then passes the new value to setMicrophoneEnabled. The
        // background turns red while the microphone is off.
        IconButton(
            onClick = {
                micOn = !micOn
                chatViewModel.webRtcManager.setMicrophoneEnabled(micOn)
            },
            modifier = Modifier.size(64.dp).clip(CircleShape).background(if (micOn) Color.White.copy(alpha = 0.2f) else callRed),
            content = CallScreenSingletons.micIcon
        )
        // Hang-up sits to the right of the microphone toggle, 48 dp away.
        EndCallButton(onEndCall)
    }
}
