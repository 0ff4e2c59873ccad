/*
 * Maps routes to the chat list, a single chat and the profile, starting at the list. All routes
 * share one view model and its uiState. Leaving a chat clears selectedContact, so later incoming
 * messages count as unread.
 */
package com.ixverix.privatechat.ui.app

import android.net.Uri
import androidx.compose.runtime.*
import androidx.navigation.compose.*
import com.ixverix.privatechat.presentation.PrivateChatViewModel
import com.ixverix.privatechat.ui.screens.ProfileScreen

object PrivateChatRoutes {
    object Chats { const val route = "chats" }
    object Profile { const val route = "profile" }
    /**
     * Encoding keeps any id inside one path segment, so it matches chat/{contact}.
     */
    fun chatDetail(contact: String) = "chat/${Uri.encode(contact)}"
}

@Composable
fun PrivateChatNavHost(viewModel: PrivateChatViewModel) {
    val navController = rememberNavController()
    val uiState = viewModel.uiState
    val chatNavContent = remember { ChatNavContent(viewModel, navController, uiState) }
    NavHost(navController, PrivateChatRoutes.Chats.route) {
        composable(PrivateChatRoutes.Chats.route) { chatNavContent(this, it) }
        composable("chat/{contact}") {
            // Keyed on the back stack entry, so it runs when a chat opens and disposes when it
            // closes. A missing argument gives an empty contact.
            DisposableEffect(it) {
                markContactAsRead(viewModel, it.arguments?.getString("contact") ?: "")
                onDispose { viewModel.selectedContact.value = null }
            }
            ChatDetailRoute(it, viewModel, navController, uiState)
        }
        composable(PrivateChatRoutes.Profile.route) {
            ProfileScreen(uiState.value.displayName, uiState.value.selectedColor, UpdateDisplayNameFunction(viewModel),
                UpdateColorFunction(viewModel)) { navController.popBackStack() }
        }
    }
}
