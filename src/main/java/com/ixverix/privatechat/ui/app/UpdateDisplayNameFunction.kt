/*
 * Function object that passes a new display name to PrivateChatViewModel.updateDisplayName as a
 * (String) -> Unit.
 */
package com.ixverix.privatechat.ui.app

import com.ixverix.privatechat.presentation.PrivateChatViewModel

class UpdateDisplayNameFunction(private val viewModel: PrivateChatViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.updateDisplayName(name)
    }
}
