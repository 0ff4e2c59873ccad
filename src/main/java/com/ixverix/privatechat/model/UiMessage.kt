package com.ixverix.privatechat.model

/** media is the path of the message's file, if it has one. */
data class UiMessage(
    val id: Long = 0,
    val from: String,
    val to: String,
    val text: String,
    val mimeType: String? = null,
    val media: String? = null,
    val isRead: Boolean = false
)
