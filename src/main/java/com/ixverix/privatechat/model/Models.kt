/*
 * Plain data for the chat: stored messages, contacts and the three theme colors with their ARGB
 * values.
 */
package com.ixverix.privatechat.model

import androidx.compose.ui.graphics.Color

/**
 * The id defaults to System.nanoTime() and becomes the messages table's primary key.
 */
data class UiMessage(
    val id: Long = System.nanoTime(), val from: String, val to: String, val text: String, val mimeType: String? = null,
    val isRead: Boolean = false
)

data class Contact(val username: String, val displayName: String, val status: String, val publicKey: String? = null) {
    val avatarBase64: String? = null
}

enum class AppColor(val color: Color) { AZUL(Color(0xFF1565C0)), VERDE(Color(0xFF2E7D32)), ROJO(Color(0xFFC62828)) }
