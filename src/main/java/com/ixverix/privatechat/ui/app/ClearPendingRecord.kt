/*
 * Sets the pending-record flag to false only when it is currently true.
 */
package com.ixverix.privatechat.ui.app

import androidx.compose.runtime.MutableState

fun clearPendingRecord(pendingRecord: MutableState<Boolean>) {
    if (pendingRecord.value) {
        pendingRecord.value = false
    }
}
