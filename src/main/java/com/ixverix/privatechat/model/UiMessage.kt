package com.ixverix.privatechat.model

/** A chat message; media, when present, is the path of its file in the app's files. */
data class UiMessage(
    val id: Long = 0,
    val from: String,
    val to: String,
    val text: String,
    val mimeType: String? = null,
    val media: String? = null,
    val isRead: Boolean = false
)
