package com.ixverix.privatechat.presentation

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixverix.privatechat.R
import com.ixverix.privatechat.model.AppColor
import com.ixverix.privatechat.model.Contact
import com.ixverix.privatechat.model.UiMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Chats over MQTT: each user listens on privatechat/<own id>, a group named N is the contact
 * grupo-N on privatechat/grupo-N. Messages and contacts are kept in SQLite.
 */
class PrivateChatViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("privatechat", 0)
    private val userId = prefs.getString("userId", null)
        ?: UUID.randomUUID().toString().take(8).also { prefs.edit().putString("userId", it).apply() }
    private val db = object : SQLiteOpenHelper(application, "privatechat.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE contacts (username TEXT PRIMARY KEY, displayName TEXT, status TEXT, publicKey TEXT)")
            db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, recipient TEXT, " +
                "text TEXT, mimeType TEXT, media TEXT, isRead INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }.writableDatabase
    private var client: MqttClient? = null
    private val state = mutableStateOf(
        PrivateChatUiState(
            connectedUserId = userId,
            displayName = prefs.getString("displayName", null) ?: userId,
            selectedColor = AppColor.valueOf(prefs.getString("color", null) ?: AppColor.AZUL.name),
            contacts = db.query("contacts", null, null, null, null, null, null).use { c ->
                generateSequence { if (c.moveToNext()) Contact(c.getString(0), c.getString(1), c.getString(2), c.getString(3)) else null }.toList()
            }
        )
    )
    val selectedContact = mutableStateOf<String?>(null)
    val messages = mutableStateListOf<UiMessage>().apply { addAll(loadMessages(null)) }
    val uiState: State<PrivateChatUiState> = derivedStateOf { state.value.copy(messages = messages.toList()) }

    private fun update(change: PrivateChatUiState.() -> PrivateChatUiState) {
        state.value = state.value.change()
    }

    private fun loadMessages(contact: String?): List<UiMessage> =
        db.query("messages", null, contact?.let { "sender = ? OR recipient = ?" }, contact?.let { arrayOf(it, it) },
            null, null, "id").use { c ->
            generateSequence {
                if (c.moveToNext()) UiMessage(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getInt(6) == 1) else null
            }.toList()
        }

    private fun keep(message: UiMessage) {
        val values = ContentValues().apply {
            put("sender", message.from); put("recipient", message.to); put("text", message.text)
            put("mimeType", message.mimeType); put("media", message.media); put("isRead", message.isRead)
        }
        messages.add(message.copy(id = db.insert("messages", null, values)))
    }

    private fun keep(contact: Contact) {
        db.insertWithOnConflict("contacts", null, ContentValues().apply {
            put("username", contact.username); put("displayName", contact.displayName)
            put("status", contact.status); put("publicKey", contact.publicKey)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        update { copy(contacts = contacts.filter { it.username != contact.username } + contact) }
    }

    private fun mediaFile(bytes: ByteArray) =
        File(getApplication<Application>().filesDir, "media_${System.nanoTime()}").apply { writeBytes(bytes) }.path

    private fun groupTopics() = state.value.contacts.filter { it.username.startsWith("grupo-") }.map { "privatechat/${it.username}" }

    fun connect() {
        val uri = getApplication<Application>().getString(R.string.server_uri)
        val topics = (listOf("privatechat/$userId") + groupTopics()).toTypedArray()
        update { copy(status = "Conectando…") }
        viewModelScope.launch {
            try {
                client = withContext(Dispatchers.IO) {
                    MqttClient(uri, userId, MemoryPersistence()).apply {
                        setCallback(object : MqttCallback {
                            override fun connectionLost(cause: Throwable?) {
                                viewModelScope.launch { update { copy(status = "Conexión perdida", isConnected = false) } }
                            }

                            override fun messageArrived(topic: String, message: MqttMessage) {
                                val json = JSONObject(String(message.payload))
                                viewModelScope.launch { receive(topic.removePrefix("privatechat/"), json) }
                            }

                            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                        })
                        connect()
                        subscribe(topics)
                    }
                }
                update { copy(status = "Conectado", isConnected = true) }
            } catch (e: Exception) {
                update { copy(status = "Error: ${e.message}", isConnected = false) }
            }
        }
    }

    fun disconnect() {
        val connected = client ?: return
        client = null
        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { connected.disconnect(); connected.close() } }
            update { copy(status = "Desconectado", isConnected = false) }
        }
    }

    /** chat is my own id for a private message, else the group's contact id; my own group echo is dropped. */
    private fun receive(chat: String, json: JSONObject) {
        val sender = json.getString("from")
        if (sender == userId) return
        val from = if (chat == userId) sender else chat
        val text = if (chat == userId) json.optString("text") else "$sender: ${json.optString("text")}"
        val media = json.optString("media").ifEmpty { null }?.let { mediaFile(Base64.decode(it, Base64.DEFAULT)) }
        if (state.value.contacts.none { it.username == from }) keep(Contact(from, from, "PENDING"))
        keep(UiMessage(from = from, to = userId, text = text, mimeType = json.optString("mimeType").ifEmpty { null },
            media = media, isRead = from == selectedContact.value))
    }

    private fun send(message: UiMessage, bytes: ByteArray?) {
        keep(message)
        val json = JSONObject().put("from", message.from).put("to", message.to).put("text", message.text)
            .put("mimeType", message.mimeType).put("media", bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
        val connected = client ?: return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { connected.publish("privatechat/${message.to}", MqttMessage(json.toString().toByteArray())) }
                .onFailure { withContext(Dispatchers.Main) { update { copy(status = "Error: ${it.message}") } } }
        }
    }

    fun sendMessage(contact: String, text: String) = send(UiMessage(from = userId, to = contact, text = text, isRead = true), null)

    fun sendMediaMessage(contact: String, uri: Uri, mimeType: String? = null) {
        val resolver = getApplication<Application>().contentResolver
        val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
        send(UiMessage(from = userId, to = contact, text = "", mimeType = mimeType ?: resolver.getType(uri),
            media = mediaFile(bytes), isRead = true), bytes)
    }

    fun refreshMessages(contact: String) {
        messages.removeAll { it.from == contact || it.to == contact }
        messages.addAll(loadMessages(contact))
    }

    fun markChatAsRead(contact: String) {
        db.update("messages", ContentValues().apply { put("isRead", true) }, "sender = ? AND recipient = ?", arrayOf(contact, userId))
        messages.replaceAll { if (it.from == contact && it.to == userId) it.copy(isRead = true) else it }
    }

    fun saveContact(contact: String, name: String, publicKey: String) = keep(Contact(contact, name, "ACCEPTED", publicKey))

    fun createPrivateChat(id: String) {
        if (state.value.visibleContacts.none { it.username == id }) keep(Contact(id, id, "ACCEPTED"))
    }

    fun createGroupChat(name: String) {
        keep(Contact("grupo-$name", name, "ACCEPTED"))
        val connected = client ?: return
        viewModelScope.launch(Dispatchers.IO) { runCatching { connected.subscribe("privatechat/grupo-$name") } }
    }

    fun clearChatMessages(contact: String) {
        db.delete("messages", "sender = ? OR recipient = ?", arrayOf(contact, contact))
        messages.removeAll { it.from == contact || it.to == contact }
    }

    fun deleteConversation(contact: String) {
        clearChatMessages(contact)
        db.delete("contacts", "username = ?", arrayOf(contact))
        update { copy(contacts = contacts.filter { it.username != contact }) }
    }

    fun deleteMessage(message: UiMessage) {
        db.delete("messages", "id = ?", arrayOf(message.id.toString()))
        messages.removeAll { it.id == message.id }
    }

    fun updateDisplayName(name: String) {
        prefs.edit().putString("displayName", name).apply()
        update { copy(displayName = name) }
    }

    fun updateColor(color: AppColor) {
        prefs.edit().putString("color", color.name).apply()
        update { copy(selectedColor = color) }
    }
}
