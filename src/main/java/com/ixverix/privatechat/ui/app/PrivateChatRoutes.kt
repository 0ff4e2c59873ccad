package com.ixverix.privatechat.ui.app

import android.net.Uri

object PrivateChatRoutes {
    object Chats { const val route = "chats" }
    object Profile { const val route = "profile" }
    const val ChatDetail = "chat/{contact}"

    fun chatDetail(contact: String) = "chat/${Uri.encode(contact)}"
}
