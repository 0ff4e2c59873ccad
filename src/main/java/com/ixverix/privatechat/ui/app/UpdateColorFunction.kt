/*
 * Function object that forwards a chosen AppColor to PrivateChatViewModel.updateColor, usable
 * wherever an (AppColor) -> Unit is expected.
 */
package com.ixverix.privatechat.ui.app

import com.ixverix.privatechat.model.AppColor
import com.ixverix.privatechat.presentation.PrivateChatViewModel

class UpdateColorFunction(private val viewModel: PrivateChatViewModel) : (AppColor) -> Unit {
    override fun invoke(color: AppColor) {
        viewModel.updateColor(color)
    }
}
