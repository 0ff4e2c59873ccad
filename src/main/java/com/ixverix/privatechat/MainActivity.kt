/*
 * Starts the app by showing a Material-themed navigation host that is driven by one shared chat
 * view model.
 */
package com.ixverix.privatechat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixverix.privatechat.presentation.PrivateChatViewModel
import com.ixverix.privatechat.ui.app.PrivateChatNavHost

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The viewModel factory runs once per activity scope, so the same instance survives
        // configuration changes.
        setContent { MaterialTheme { PrivateChatNavHost(viewModel { PrivateChatViewModel(application) }) } }
    }
}
