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
 * Chats-list destination: reads uiState on every recomposition and maps its fields onto
 * ChatsScreen.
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
        val state = uiState
        // Callbacks are remembered per viewModel or navController, so ChatsScreen gets the same
        // lambda instances across recompositions.
        val onConnect: () -> Unit = remember(viewModel) { viewModel::connect }
        val onDisconnect: () -> Unit = remember(viewModel) { viewModel::disconnect }
        // Each contact id is turned into its own chat-detail route.
        val onContactSelected: (String) -> Unit = remember(navController) {
            { navController.navigate(PrivateChatRoutes.chatDetail(it)) }
        }
        val onCreatePrivateChat: (String) -> Unit = remember(viewModel) { viewModel::createPrivateChat }
        val onCreateGroupChat: (String) -> Unit = remember(viewModel) { viewModel::createGroupChat }
        val onProfileClick: () -> Unit = remember(navController) {
            { navController.navigate(PrivateChatRoutes.Profile.route) }
        }

        // state.value is read here, so any uiState change recomposes this destination.
        ChatsScreen(
            connectedUserId = state.value.connectedUserId,
            displayName = state.value.displayName,
            status = state.value.status,
            isConnected = state.value.isConnected,
            selectedColor = state.value.selectedColor,
            visibleContacts = state.value.visibleContacts,
            pendingContacts = state.value.pendingContacts,
            messages = state.value.messages,
            unreadCounts = state.value.unreadCounts,
            onConnect = onConnect,
            onDisconnect = onDisconnect,
            onContactSelected = onContactSelected,
            onCreatePrivateChat = onCreatePrivateChat,
            onCreateGroupChat = onCreateGroupChat,
            onProfileClick = onProfileClick
        )
    }
}
