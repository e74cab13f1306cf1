/*
 * Counts seconds from zero into shared Compose state while the recording flag stays true.
 */
package com.p2p.komunikacep2p.ui.chat

internal class VoiceRecordTimerAction(
    private val isRecording: androidx.compose.runtime.MutableState<Boolean>,
    private val voiceRecordSeconds: androidx.compose.runtime.MutableState<Int>,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
            if (!isRecording.value) return
            voiceRecordSeconds.value = 0
            // The flag is checked only before each one-second delay, so stopping 2.5 s in still
            // adds one more tick and leaves the count at 3.
            while (isRecording.value) {
                kotlinx.coroutines.delay(1000)
                voiceRecordSeconds.value = voiceRecordSeconds.value + 1
            }
        }
}
