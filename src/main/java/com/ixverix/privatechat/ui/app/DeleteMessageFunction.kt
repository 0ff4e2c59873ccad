/*
 * Wraps PrivateChatViewModel.deleteMessage as a function object, so an instance can stand wherever
 * a (UiMessage) -> Unit is expected.
 */
package com.ixverix.privatechat.ui.app

import com.ixverix.privatechat.model.UiMessage
import com.ixverix.privatechat.presentation.PrivateChatViewModel

private class DeleteMessageFunction(private val viewModel: PrivateChatViewModel) : (UiMessage) -> Unit {
    override fun invoke(message: UiMessage) {
        viewModel.deleteMessage(message)
    }
}
