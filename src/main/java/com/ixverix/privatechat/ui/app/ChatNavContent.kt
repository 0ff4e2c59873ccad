/*
 * Renders the chat-list destination: the invoke operator reads the current PrivateChatUiState
 * snapshot and passes its fields to ChatsScreen. It also passes callbacks that either forward to
 * PrivateChatViewModel or navigate through the NavHostController. Each callback is remembered
 * against the viewModel or navController it captures, so it keeps the same instance across
 * recompositions.
 */
package com.ixverix.privatechat.ui.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixverix.privatechat.presentation.PrivateChatUiState
import com.ixverix.privatechat.presentation.PrivateChatViewModel
import com.ixverix.privatechat.ui.screens.ChatsScreen

/**
 * Holds the dependencies shared by every invocation; uiState is a Compose State, so reading its
 * value inside invoke subscribes this composable to its changes.
 */
class ChatNavContent(
    private val viewModel: PrivateChatViewModel,
    private val navController: NavHostController,
    private val uiState: State<PrivateChatUiState>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Keyed on viewModel, so ChatsScreen receives the same function instance on every
        // recomposition until a different view model is passed in.
        val onConnect: () -> Unit = remember(viewModel) { viewModel::connect }
        val onDisconnect: () -> Unit = remember(viewModel) { viewModel::disconnect }
        // The selected contact string is passed to PrivateChatRoutes.chatDetail to build the
        // route, which is then pushed onto the back stack.
        val onContactSelected: (String) -> Unit = remember(navController) {
            { navController.navigate(PrivateChatRoutes.chatDetail(it)) }
        }
        val onCreatePrivateChat: (String) -> Unit = remember(viewModel) { viewModel::createPrivateChat }
        val onCreateGroupChat: (String) -> Unit = remember(viewModel) { viewModel::createGroupChat }
        val onProfileClick: () -> Unit = remember(navController) {
            { navController.navigate(PrivateChatRoutes.Profile.route) }
        }

        // uiState.value is read here, so any uiState change recomposes this destination.
        ChatsScreen(
            connectedUserId = uiState.value.connectedUserId,
            displayName = uiState.value.displayName,
            status = uiState.value.status,
            isConnected = uiState.value.isConnected,
            selectedColor = uiState.value.selectedColor,
            visibleContacts = uiState.value.visibleContacts,
            pendingContacts = uiState.value.pendingContacts,
            messages = uiState.value.messages,
            unreadCounts = uiState.value.unreadCounts,
            onConnect = onConnect,
            onDisconnect = onDisconnect,
            onContactSelected = onContactSelected,
            onCreatePrivateChat = onCreatePrivateChat,
            onCreateGroupChat = onCreateGroupChat,
            onProfileClick = onProfileClick
        )
    }
}
