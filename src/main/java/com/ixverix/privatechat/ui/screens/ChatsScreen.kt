package com.ixverix.privatechat.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixverix.privatechat.model.*

@Composable
fun ChatsScreen(
    connectedUserId: String,
    displayName: String,
    status: String,
    isConnected: Boolean,
    selectedColor: AppColor,
    visibleContacts: List<Contact>,
    pendingContacts: List<Contact>,
    messages: List<UiMessage>,
    unreadCounts: Map<String, Int>,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onContactSelected: (String) -> Unit,
    onCreatePrivateChat: (String) -> Unit,
    onCreateGroupChat: (String) -> Unit,
    onProfileClick: () -> Unit
) {
    var newChat by remember { mutableStateOf("") }
    val colors = ButtonDefaults.buttonColors(containerColor = selectedColor.color)
    val create: ((String) -> Unit) -> Unit = { if (newChat.isNotBlank()) it(newChat.trim()); newChat = "" }

    Column(Modifier.padding(16.dp)) {
        Text(displayName, style = MaterialTheme.typography.headlineSmall)
        Text("Mi ID: $connectedUserId")
        Text(status)
        Row {
            Button(if (isConnected) onDisconnect else onConnect, colors = colors) { Text(if (isConnected) "Desconectar" else "Conectar") }
            Button(onProfileClick, colors = colors) { Text("Perfil") }
        }
        OutlinedTextField(newChat, { newChat = it }, label = { Text("ID de usuario o nombre de grupo") })
        Row {
            Button({ create(onCreatePrivateChat) }, colors = colors) { Text("Chat privado") }
            Button({ create(onCreateGroupChat) }, colors = colors) { Text("Chat de grupo") }
        }
        LazyColumn {
            if (pendingContacts.isNotEmpty()) item { Text("Solicitudes", color = selectedColor.color) }
            items(pendingContacts + visibleContacts) { contact ->
                val last = messages.lastOrNull { it.from == contact.username || it.to == contact.username }
                Row(Modifier.fillMaxWidth().clickable { onContactSelected(contact.username) }.padding(vertical = 8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(contact.displayName, style = MaterialTheme.typography.titleMedium)
                        last?.let { Text(it.text.ifBlank { it.mimeType ?: "" }, maxLines = 1) }
                    }
                    unreadCounts[contact.username]?.let { Badge(containerColor = selectedColor.color) { Text("$it") } }
                }
            }
        }
    }
}
