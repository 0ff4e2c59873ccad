/*
 * Compose screens for the chat list, the profile and one chat, which take their data and callbacks
 * as parameters. Typed text stays in remembered local state until a button passes it on, trimmed.
 * A message with empty text is media and shows as [mimeType], for example [image/jpeg].
 */
package com.ixverix.privatechat.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixverix.privatechat.model.*

@Composable
fun ChatsScreen(
    connectedUserId: String, displayName: String, status: String, isConnected: Boolean, selectedColor: AppColor,
    visibleContacts: List<Contact>, pendingContacts: List<Contact>, messages: List<UiMessage>, unreadCounts: Map<String, Int>,
    onConnect: () -> Unit, onDisconnect: () -> Unit, onContactSelected: (String) -> Unit,
    onCreatePrivateChat: (String) -> Unit, onCreateGroupChat: (String) -> Unit, onProfileClick: () -> Unit
) = Column(Modifier.padding(16.dp)) {
    var newChat by remember { mutableStateOf("") }
    // Ignores blank input but always empties the field, so "  bob " creates bob.
    val create = { onCreate: (String) -> Unit -> if (newChat.isNotBlank()) onCreate(newChat.trim()); newChat = "" }
    Text(displayName, color = selectedColor.color)
    Text("Mi ID: $connectedUserId")
    Text(status)
    Row {
        // A single button switches between connecting and disconnecting according to isConnected.
        Button(if (isConnected) onDisconnect else onConnect) { Text(if (isConnected) "Desconectar" else "Conectar") }
        Button(onProfileClick) { Text("Perfil") }
    }
    OutlinedTextField(newChat, { newChat = it }, label = { Text("ID de usuario o nombre de grupo") })
    Row {
        Button({ create(onCreatePrivateChat) }) { Text("Chat privado") }
        Button({ create(onCreateGroupChat) }) { Text("Chat de grupo") }
    }
    LazyColumn {
        // Pending requests come first under the Solicitudes header, followed by accepted chats.
        if (pendingContacts.isNotEmpty()) item { Text("Solicitudes") }
        items(pendingContacts + visibleContacts) { contact ->
            val last = messages.lastOrNull { contact.username in listOf(it.from, it.to) }
            Column(Modifier.fillMaxWidth().clickable { onContactSelected(contact.username) }.padding(vertical = 8.dp)) {
                // Appends the unread count when there is one, as in extraño (2).
                Text(contact.displayName + (unreadCounts[contact.username]?.let { " ($it)" } ?: ""), color = selectedColor.color)
                last?.let { Text(it.text.ifEmpty { "[${it.mimeType}]" }, maxLines = 1) }
            }
        }
    }
}

@Composable
fun ProfileScreen(
    displayName: String, selectedColor: AppColor, onUpdateDisplayName: (String) -> Unit, onUpdateColor: (AppColor) -> Unit,
    onBack: () -> Unit
) = Column(Modifier.padding(16.dp)) {
    // Seeded from displayName only on first composition, so later changes to displayName do not
    // reset the field.
    var name by remember { mutableStateOf(displayName) }
    TextButton(onBack) { Text("← Volver") }
    OutlinedTextField(name, { name = it }, label = { Text("Nombre visible") })
    Button({ if (name.isNotBlank()) onUpdateDisplayName(name.trim()) }) { Text("Guardar nombre") }
    AppColor.entries.forEach {
        // Shows one button per color, painted in that color, and marks the current one, as in ✓
        // VERDE.
        Button({ onUpdateColor(it) }, colors = ButtonDefaults.buttonColors(it.color)) { Text(if (it == selectedColor) "✓ $it" else "$it") }
    }
}

@Composable
fun ChatDetailScreen(
    connectedUserId: String, contact: String, contactName: String, avatarBase64: String?, isUnknownContact: Boolean,
    selectedColor: AppColor, messages: List<UiMessage>, onBack: () -> Unit, onSaveContact: (String, String) -> Unit,
    onClearChat: () -> Unit, onDeleteConversation: () -> Unit, onDeleteMessage: (UiMessage) -> Unit, onSendText: (String) -> Unit,
    onPickImage: () -> Unit, onOpenCamera: () -> Unit, onToggleRecord: () -> Unit, onCancelRecord: () -> Unit,
    isRecording: Boolean, recordingSeconds: Int, isContactAccepted: Boolean
) = Column {
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var publicKey by remember { mutableStateOf("") }
    Row {
        TextButton(onBack) { Text("←") }
        Text("$contactName ($contact)", Modifier.weight(1f))
        TextButton(onClearChat) { Text("Vaciar") }
        TextButton(onDeleteConversation) { Text("Eliminar") }
    }
    // The form stays until the contact is known and accepted. A name is required, but the public
    // key may be blank.
    if (isUnknownContact || !isContactAccepted) {
        OutlinedTextField(name, { name = it }, label = { Text("Nombre") })
        OutlinedTextField(publicKey, { publicKey = it }, label = { Text("Clave pública") })
        Button({ if (name.isNotBlank()) onSaveContact(name.trim(), publicKey.trim()) }) { Text("Guardar contacto") }
    }
    LazyColumn(Modifier.weight(1f)) {
        items(messages) { message ->
            val mine = message.from == connectedUserId
            // Own messages align right in the theme color, and others align left.
            Row(Modifier.fillMaxWidth(), if (mine) Arrangement.End else Arrangement.Start) {
                Text(message.text.ifEmpty { "[${message.mimeType}]" }, color = if (mine) selectedColor.color else Color.Unspecified)
                TextButton({ onDeleteMessage(message) }) { Text("Borrar") }
            }
        }
    }
    if (isRecording) Row {
        Text("Grabando ${recordingSeconds}s")
        TextButton(onCancelRecord) { Text("Cancelar") }
    }
    Row {
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Mensaje") })
        // Sends the trimmed text unless it is blank, and always clears the field.
        Button({ if (text.isNotBlank()) onSendText(text.trim()); text = "" }) { Text("Enviar") }
    }
    Row {
        Button(onPickImage) { Text("Galería") }
        Button(onOpenCamera) { Text("Cámara") }
        Button(onToggleRecord) { Text(if (isRecording) "Detener" else "Grabar") }
    }
}
