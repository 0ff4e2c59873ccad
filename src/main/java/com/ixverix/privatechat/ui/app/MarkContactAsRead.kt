/*
 * Forwards the contact string unchanged to PrivateChatViewModel.markChatAsRead.
 */
package com.ixverix.privatechat.ui.app

import com.ixverix.privatechat.presentation.PrivateChatViewModel

fun markContactAsRead(viewModel: PrivateChatViewModel, contact: String) {
    viewModel.markChatAsRead(contact)
}
