/*
 * Shows one conversation, picked by the "contact" navigation argument, by wiring ChatDetailScreen
 * to PrivateChatViewModel. The contact's name, acceptance status, avatar and the messages
 * exchanged with the connected user are all read from uiState on each recomposition. Gallery and
 * camera launchers pass their resulting Uri to sendMediaMessage. Audio capture is a small state
 * machine held in remembered states: the toggle callback starts a MediaRecorder, and a second
 * toggle stops it and sends the file. Cancel discards the recording, and leaving composition
 * releases any recorder still held.
 */
package com.ixverix.privatechat.ui.app

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixverix.privatechat.presentation.PrivateChatUiState
import com.ixverix.privatechat.presentation.PrivateChatViewModel
import com.ixverix.privatechat.ui.screens.ChatDetailScreen
import kotlinx.coroutines.delay
import java.io.File

@Composable
fun AnimatedContentScope.ChatDetailRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: PrivateChatViewModel,
    navController: NavHostController,
    uiState: State<PrivateChatUiState>
) {
    // A missing "contact" argument becomes an empty string, which the LaunchedEffect(contact) below
    // treats as no selected chat.
    val contact = backStackEntry.arguments?.getString("contact") ?: ""

    // Null when no contact's username matches, so unsaved senders fall back to the placeholder
    // label.
    val rawContactName = uiState.value.contacts.find { it.username == contact }?.displayName
        ?: "Usuario desconocido"

    // A contact whose displayName equals its username also counts as unknown; for example,
    // username "ana" with displayName "ana" shows the placeholder.
    val isUnknownContact =
        rawContactName == "Usuario desconocido" || rawContactName == contact

    val contactName = if (isUnknownContact) {
        "Usuario desconocido"
    } else {
        rawContactName
    }
    // Exact string match: a missing contact gives null, and null compared with "ACCEPTED" is
    // false.
    val isContactAccepted = uiState.value.contacts.find { it.username == contact }?.status == "ACCEPTED"
    val context = LocalContext.current

    // Foto de galería
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { viewModel.sendMediaMessage(contact, it) }
    }

    // Foto desde cámara
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    // Reads photoUri, which onOpenCamera sets before launching, so the result is tied to the temp
    // file it created.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) photoUri.value?.let { viewModel.sendMediaMessage(contact, it) }
    }

    // Grabación de audio
    val isRecording = remember { mutableStateOf(false) }
    // Elapsed whole seconds shown by the screen while recording.
    val recordingSeconds = remember { mutableStateOf(0) }
    // Non-null only between a successful start and a stop or cancel.
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val audioFile = remember { mutableStateOf<File?>(null) }
    val pendingRecord = remember { mutableStateOf(false) }

    // A grant only sets pendingRecord; recording itself begins on the user's next toggle.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingRecord.value = true
    }

    // Resets the flag as soon as it turns true.
    LaunchedEffect(pendingRecord.value) {
        if (pendingRecord.value) {
            pendingRecord.value = false
        }
    }

    // Restarts on every isRecording change, so the counter resets to 0 on both start and stop. The
    // loop re-reads the state each second, and the coroutine is cancelled when the key changes.
    LaunchedEffect(isRecording.value) {
        recordingSeconds.value = 0
        while (isRecording.value) {
            delay(1000)
            recordingSeconds.value++
        }
    }

    // Releases any recorder still held when the route leaves composition.
    DisposableEffect(Unit) { onDispose { mediaRecorder.value?.release() } }

    // Keyed on contact so the selection and message refresh happen once per chat, not on every
    // recomposition.
    LaunchedEffect(contact) {
        if (contact.isNotBlank()) {
            viewModel.selectedContact.value = contact
            viewModel.refreshMessages(contact)
        } else {
            viewModel.selectedContact.value = null
            viewModel.messages.clear()
        }
    }

    // Messages are filtered to those between the connected user and this contact in either
    // direction.
    ChatDetailScreen(
        connectedUserId = uiState.value.connectedUserId,
        contact = contact,
        contactName = contactName,
        avatarBase64 = uiState.value.contacts.find { it.username == contact }?.avatarBase64,
        isUnknownContact = isUnknownContact,
        selectedColor = uiState.value.selectedColor,
        messages = uiState.value.messages.filter {
            (it.from == uiState.value.connectedUserId && it.to == contact) ||
                    (it.from == contact && it.to == uiState.value.connectedUserId)
        },
        onBack = { navController.popBackStack() },
        onSaveContact = { nameToSave, publicKey ->
            viewModel.saveContact(contact, nameToSave, publicKey)
        },
        onClearChat = {
            viewModel.clearChatMessages(contact)
        },
        onDeleteConversation = {
            viewModel.deleteConversation(contact)
            navController.popBackStack()
        },
        onDeleteMessage = viewModel::deleteMessage,
        onSendText = { viewModel.sendMessage(contact, it) },
        onPickImage = {
            imagePicker.launch("*/*")
        },
        onOpenCamera = {
            val photoFile = File.createTempFile("photo_", ".jpg", context.cacheDir)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
            photoUri.value = uri
            cameraLauncher.launch(uri)
        },
        onToggleRecord = {
            if (!isRecording.value) {
                // Checked on every start attempt, because the permission can be revoked between
                // recordings.
                val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                if (!hasPermission) {
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    // Exits the onToggleRecord lambda without touching the recording state.
                    return@ChatDetailScreen
                }
                // The millisecond timestamp keeps file names distinct across recordings in the
                // cache directory.
                val file = File(context.cacheDir, "audio_${System.currentTimeMillis()}.m4a")
                audioFile.value = file
                val recorder = MediaRecorder()
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recorder.setOutputFile(file.absolutePath)
                // If prepare or start throws, the recorder is released and isRecording stays
                // false, so the next toggle tries a fresh start.
                runCatching { recorder.prepare(); recorder.start() }
                    .onFailure { recorder.release(); return@ChatDetailScreen }
                // Stored only after a successful start, so the stop branch never stops a recorder
                // that never ran.
                mediaRecorder.value = recorder
                isRecording.value = true
            } else {
                // A failed stop() leaves no file to send.
                val stopped = runCatching { mediaRecorder.value?.stop() }.isSuccess
                mediaRecorder.value?.release()
                mediaRecorder.value = null
                isRecording.value = false
                // Sent as "audio/mp4" to match the MPEG_4 container and AAC encoder chosen above.
                audioFile.value?.takeIf { stopped }?.let { file ->
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    viewModel.sendMediaMessage(contact, uri, "audio/mp4")
                }
                // Cleared whether or not a file was sent, so a later cancel cannot delete it.
                audioFile.value = null
            }
        },
        onCancelRecord = {
            runCatching { mediaRecorder.value?.stop() }
            mediaRecorder.value?.release()
            mediaRecorder.value = null
            isRecording.value = false
            audioFile.value?.delete()
            audioFile.value = null
        },
        isRecording = isRecording.value,
        recordingSeconds = recordingSeconds.value,
        isContactAccepted = isContactAccepted
    )
}
