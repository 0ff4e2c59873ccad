/*
 * Returns at once unless recording; otherwise resets recordingSeconds to 0 and adds 1 after each
 * one-second delay while isRecording stays true.
 */
package com.ixverix.privatechat.ui.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun recordingTimer(
    isRecording: MutableState<Boolean>,
    recordingSeconds: MutableState<Int>
) {
    if (!isRecording.value) {
        return
    }

    recordingSeconds.value = 0
    while (isRecording.value) {
        delay(1000)
        recordingSeconds.value += 1
    }
}
