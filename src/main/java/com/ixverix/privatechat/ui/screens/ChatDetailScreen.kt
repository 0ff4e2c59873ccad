package com.ixverix.privatechat.ui.screens

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.dp
import com.ixverix.privatechat.model.*

@Composable
fun ChatDetailScreen(
    connectedUserId: String,
    contact: String,
    contactName: String,
    avatarBase64: String?,
    isUnknownContact: Boolean,
    selectedColor: AppColor,
    messages: List<UiMessage>,
    onBack: () -> Unit,
    onSaveContact: (String, String) -> Unit,
    onClearChat: () -> Unit,
    onDeleteConversation: () -> Unit,
    onDeleteMessage: (UiMessage) -> Unit,
    onSendText: (String) -> Unit,
    onPickImage: () -> Unit,
    onOpenCamera: () -> Unit,
    onToggleRecord: () -> Unit,
    onCancelRecord: () -> Unit,
    isRecording: Boolean,
    recordingSeconds: Int,
    isContactAccepted: Boolean
) {
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var publicKey by remember { mutableStateOf("") }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("←") }
            Text(contactName.take(1), Modifier.background(selectedColor.color).padding(8.dp), Color.White)
            Column(Modifier.weight(1f).padding(8.dp)) { Text(contactName); Text(contact) }
            TextButton(onClearChat) { Text("Vaciar") }
            TextButton(onDeleteConversation) { Text("Eliminar") }
        }
        if (isUnknownContact || !isContactAccepted) {
            OutlinedTextField(name, { name = it }, label = { Text("Nombre") })
            OutlinedTextField(publicKey, { publicKey = it }, label = { Text("Clave pública") })
            AccentButton("Guardar contacto", selectedColor) { if (name.isNotBlank()) onSaveContact(name.trim(), publicKey.trim()) }
        }
        LazyColumn(Modifier.weight(1f)) {
            items(messages) { message ->
                val mine = message.from == connectedUserId
                Row(Modifier.fillMaxWidth(), if (mine) Arrangement.End else Arrangement.Start) {
                    Column(Modifier.background(if (mine) selectedColor.color else Color.LightGray).padding(8.dp)) {
                        val textColor = if (mine) Color.White else Color.Black
                        if (message.text.isNotEmpty()) Text(message.text, color = textColor)
                        val kind = "${message.mimeType}"
                        val image = message.media?.takeIf { kind.startsWith("image/") }?.let(BitmapFactory::decodeFile)
                        if (image != null) Image(image.asImageBitmap(), "Imagen", Modifier.size(160.dp))
                        else if (message.media != null) Text(
                            if (kind.startsWith("audio/")) "▶ Nota de voz" else "Archivo $kind",
                            Modifier.clickable { MediaPlayer().apply { setDataSource(message.media); prepare(); start() } }, textColor
                        )
                    }
                    TextButton({ onDeleteMessage(message) }) { Text("Borrar") }
                }
            }
        }
        if (isRecording) Row {
            Text("Grabando %d:%02d".format(recordingSeconds / 60, recordingSeconds % 60))
            TextButton(onCancelRecord) { Text("Cancelar") }
        }
        Row {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Mensaje") })
            AccentButton("Enviar", selectedColor) { if (text.isNotBlank()) onSendText(text.trim()); text = "" }
        }
        Row {
            AccentButton("Galería", selectedColor, onPickImage)
            AccentButton("Cámara", selectedColor, onOpenCamera)
            AccentButton(if (isRecording) "Detener" else "Grabar", selectedColor, onToggleRecord)
        }
    }
}
