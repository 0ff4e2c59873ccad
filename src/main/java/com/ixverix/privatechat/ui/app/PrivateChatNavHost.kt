package com.ixverix.privatechat.ui.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ixverix.privatechat.presentation.PrivateChatViewModel
import com.ixverix.privatechat.ui.screens.ProfileScreen

/** Joins the chats list, a chat and the profile. */
@Composable
fun PrivateChatNavHost(viewModel: PrivateChatViewModel) {
    val navController = rememberNavController()
    val uiState = viewModel.uiState
    val chatNavContent = remember { ChatNavContent(viewModel, navController, uiState) }
    NavHost(navController, startDestination = PrivateChatRoutes.Chats.route) {
        composable(PrivateChatRoutes.Chats.route) { chatNavContent(this, it) }
        composable(PrivateChatRoutes.ChatDetail) { entry ->
            val contact = entry.arguments?.getString("contact") ?: ""
            // Messages that arrive while the chat is open are read; once it closes, none is.
            DisposableEffect(contact) {
                markContactAsRead(viewModel, contact)
                onDispose { viewModel.selectedContact.value = null }
            }
            ChatDetailRoute(entry, viewModel, navController, uiState)
        }
        composable(PrivateChatRoutes.Profile.route) {
            ProfileScreen(
                displayName = uiState.value.displayName,
                selectedColor = uiState.value.selectedColor,
                onUpdateDisplayName = remember { UpdateDisplayNameFunction(viewModel) },
                onUpdateColor = remember { UpdateColorFunction(viewModel) },
                onBack = { navController.popBackStack() }
            )
        }
    }
}
