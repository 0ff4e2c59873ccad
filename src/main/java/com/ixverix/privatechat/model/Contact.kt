package com.ixverix.privatechat.model

/** status is "ACCEPTED" or "PENDING" (a request from an unknown user). */
data class Contact(
    val username: String,
    val displayName: String,
    val status: String,
    val publicKey: String? = null,
    val avatarBase64: String? = null
)
