package com.ixverix.privatechat.ui.screens

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.ixverix.privatechat.model.AppColor
import com.ixverix.privatechat.model.UiMessage

@OptIn(ExperimentalMaterial3Api::class)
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
    val colors = ButtonDefaults.buttonColors(containerColor = selectedColor.color)
    val avatar = remember(avatarBase64) {
        avatarBase64?.let { Base64.decode(it, Base64.DEFAULT) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    Column {
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.size(40.dp).clip(CircleShape).background(selectedColor.color), Alignment.Center) {
                        if (avatar != null) Image(avatar.asImageBitmap(), null)
                        else Text(contactName.take(1).uppercase(), color = Color.White)
                    }
                    Column {
                        Text(contactName)
                        Text(contact, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            navigationIcon = { TextButton(onBack) { Text("←") } },
            actions = {
                TextButton(onClearChat) { Text("Vaciar") }
                TextButton(onDeleteConversation) { Text("Eliminar") }
            }
        )
        if (isUnknownContact || !isContactAccepted) {
            Column(Modifier.padding(8.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("Nombre") })
                OutlinedTextField(publicKey, { publicKey = it }, label = { Text("Clave pública") })
                Button({ if (name.isNotBlank()) onSaveContact(name.trim(), publicKey.trim()) }, colors = colors) {
                    Text("Guardar contacto")
                }
            }
        }
        LazyColumn(Modifier.weight(1f).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(messages, key = { it.id }) { message ->
                val mine = message.from == connectedUserId
                Row(Modifier.fillMaxWidth(), if (mine) Arrangement.End else Arrangement.Start, Alignment.CenterVertically) {
                    if (mine) TextButton({ onDeleteMessage(message) }) { Text("Borrar") }
                    Column(
                        Modifier.clip(RoundedCornerShape(8.dp))
                            .background(if (mine) selectedColor.color else Color(0xFFE0E0E0)).padding(8.dp)
                    ) {
                        MessageContent(message, if (mine) Color.White else Color.Black)
                    }
                    if (!mine) TextButton({ onDeleteMessage(message) }) { Text("Borrar") }
                }
            }
        }
        if (isRecording) {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Grabando %d:%02d".format(recordingSeconds / 60, recordingSeconds % 60))
                TextButton(onCancelRecord) { Text("Cancelar") }
            }
        }
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Mensaje") })
            Button({ if (text.isNotBlank()) onSendText(text.trim()); text = "" }, colors = colors) { Text("Enviar") }
        }
        Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onPickImage, colors = colors) { Text("Galería") }
            Button(onOpenCamera, colors = colors) { Text("Cámara") }
            Button(onToggleRecord, colors = colors) { Text(if (isRecording) "Detener" else "Grabar") }
        }
    }
}

/** Text as text, an image decoded, a voice note that plays on a tap, other media by its kind. */
@Composable
private fun MessageContent(message: UiMessage, textColor: Color) {
    val media = message.media
    if (message.text.isNotEmpty()) Text(message.text, color = textColor)
    when {
        media == null -> {}
        message.mimeType?.startsWith("image/") == true ->
            BitmapFactory.decodeFile(media)?.let { Image(it.asImageBitmap(), "Imagen", Modifier.size(160.dp)) }
                ?: Text("Imagen", color = textColor)
        message.mimeType?.startsWith("audio/") == true ->
            Text("▶ Nota de voz", Modifier.clickable {
                MediaPlayer().apply { setDataSource(media); setOnCompletionListener { it.release() }; prepare(); start() }
            }, color = textColor)
        else -> Text("Archivo ${message.mimeType ?: ""}", color = textColor)
    }
}
