package com.ixverix.privatechat.presentation

import com.ixverix.privatechat.model.*

data class PrivateChatUiState(
    val connectedUserId: String,
    val displayName: String,
    val status: String = "Desconectado",
    val isConnected: Boolean = false,
    val selectedColor: AppColor,
    val contacts: List<Contact>,
    val messages: List<UiMessage> = emptyList()
) {
    val visibleContacts get() = contacts.filter { it.status == "ACCEPTED" }
    val pendingContacts get() = contacts.filter { it.status == "PENDING" }
    val unreadCounts get() = messages.filter { it.to == connectedUserId && !it.isRead }.groupingBy { it.from }.eachCount()
}
