package com.ixverix.privatechat.model

/** status: "ACCEPTED", or "PENDING" for a request. */
data class Contact(val username: String, val displayName: String, val status: String, val publicKey: String? = null) {
    val avatarBase64: String? = null
}
