package com.ixverix.privatechat.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixverix.privatechat.model.*

/** Buttons in the selected colour. */
@Composable
fun AccentButton(text: String, color: AppColor, onClick: () -> Unit) =
    Button(onClick, colors = ButtonDefaults.buttonColors(color.color)) { Text(text) }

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
    val create = { onCreate: (String) -> Unit -> if (newChat.isNotBlank()) onCreate(newChat.trim()); newChat = "" }
    Column(Modifier.padding(16.dp)) {
        Text(displayName, style = MaterialTheme.typography.headlineSmall)
        Text("Mi ID: $connectedUserId")
        Text(status)
        Row {
            AccentButton(if (isConnected) "Desconectar" else "Conectar", selectedColor, if (isConnected) onDisconnect else onConnect)
            AccentButton("Perfil", selectedColor, onProfileClick)
        }
        OutlinedTextField(newChat, { newChat = it }, label = { Text("ID de usuario o nombre de grupo") })
        Row {
            AccentButton("Chat privado", selectedColor) { create(onCreatePrivateChat) }
            AccentButton("Chat de grupo", selectedColor) { create(onCreateGroupChat) }
        }
        LazyColumn {
            if (pendingContacts.isNotEmpty()) item { Text("Solicitudes", color = selectedColor.color) }
            items(pendingContacts + visibleContacts) { contact ->
                val last = messages.lastOrNull { contact.username in listOf(it.from, it.to) }
                Row(Modifier.fillMaxWidth().clickable { onContactSelected(contact.username) }.padding(vertical = 8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(contact.displayName, style = MaterialTheme.typography.titleMedium)
                        last?.let { Text(it.text.ifBlank { "${it.mimeType}" }, maxLines = 1) }
                    }
                    unreadCounts[contact.username]?.let { Badge(containerColor = selectedColor.color) { Text("$it") } }
                }
            }
        }
    }
}

@Composable
fun ProfileScreen(
    displayName: String,
    selectedColor: AppColor,
    onUpdateDisplayName: (String) -> Unit,
    onUpdateColor: (AppColor) -> Unit,
    onBack: () -> Unit
) {
    var name by remember { mutableStateOf(displayName) }
    Column(Modifier.padding(16.dp)) {
        TextButton(onBack) { Text("← Volver") }
        OutlinedTextField(name, { name = it }, label = { Text("Nombre visible") })
        AccentButton("Guardar nombre", selectedColor) { if (name.isNotBlank()) onUpdateDisplayName(name.trim()) }
        AppColor.entries.forEach { AccentButton(if (it == selectedColor) "✓ $it" else "$it", it) { onUpdateColor(it) } }
    }
}
