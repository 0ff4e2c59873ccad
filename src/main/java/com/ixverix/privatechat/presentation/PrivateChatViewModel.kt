package com.ixverix.privatechat.presentation

import android.app.Application
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.*
import android.util.Base64
import androidx.compose.runtime.*
import androidx.lifecycle.AndroidViewModel
import com.ixverix.privatechat.R
import com.ixverix.privatechat.model.*
import kotlin.concurrent.thread
import org.eclipse.paho.client.mqttv3.*
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** MQTT chats: I listen on privatechat/<own id>; group N is the contact grupo-N on privatechat/grupo-N. */
class PrivateChatViewModel(private val app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("privatechat", 0)
    private val userId = prefs.getString("userId", null)
        ?: UUID.randomUUID().toString().take(8).also { prefs.edit().putString("userId", it).apply() }
    private val db = app.openOrCreateDatabase("privatechat.db", 0, null).apply {
        execSQL("CREATE TABLE IF NOT EXISTS contacts (username TEXT PRIMARY KEY, displayName TEXT, status TEXT, publicKey TEXT)")
        execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY, sender TEXT, recipient TEXT, text TEXT, mimeType TEXT, media TEXT, isRead INTEGER)")
    }
    private var client: MqttClient? = null
    private val main = Handler(Looper.getMainLooper())
    private val state = mutableStateOf(PrivateChatUiState(
        connectedUserId = userId,
        displayName = prefs.getString("displayName", null) ?: userId,
        selectedColor = AppColor.valueOf(prefs.getString("color", null) ?: "AZUL"),
        contacts = rows("SELECT * FROM contacts") { Contact(getString(0), getString(1), getString(2), getString(3)) }
    ))
    val selectedContact = mutableStateOf<String?>(null)
    val messages = mutableStateListOf(*loadMessages("SELECT * FROM messages").toTypedArray())
    val uiState: State<PrivateChatUiState> = derivedStateOf { state.value.copy(messages = messages.toList()) }

    private fun <T> rows(sql: String, vararg args: String, row: Cursor.() -> T) =
        db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) c.row() else null }.toList() }

    private fun loadMessages(sql: String, vararg args: String) = rows(sql, *args) {
        UiMessage(getLong(0), getString(1), getString(2), getString(3), getString(4), getString(5), getInt(6) == 1)
    }

    private fun update(change: PrivateChatUiState.() -> PrivateChatUiState) {
        state.value = state.value.change()
    }

    private fun keep(m: UiMessage) = messages.add(m.copy(id = db.insert("messages", null, ContentValues().apply {
        put("sender", m.from); put("recipient", m.to); put("text", m.text)
        put("mimeType", m.mimeType); put("media", m.media); put("isRead", m.isRead)
    })))

    private fun keep(c: Contact) {
        db.execSQL("INSERT OR REPLACE INTO contacts VALUES (?, ?, ?, ?)", arrayOf(c.username, c.displayName, c.status, c.publicKey))
        update { copy(contacts = contacts.filter { it.username != c.username } + c) }
    }

    private fun inBackground(work: (MqttClient) -> Unit) {
        val connected = client ?: return
        thread {
            try {
                work(connected)
            } catch (e: Exception) {
                setConnected("Error: ${e.message}", connected.isConnected)
            }
        }
    }

    private fun setConnected(status: String, connected: Boolean) = main.post { update { copy(status = status, isConnected = connected) } }

    fun connect() {
        val groups = state.value.contacts.map { "privatechat/${it.username}" }.filter { "/grupo-" in it }
        client = MqttClient(app.getString(R.string.server_uri), userId, MemoryPersistence())
        client!!.setCallback(object : MqttCallback {
            override fun connectionLost(cause: Throwable?) { setConnected("Conexión perdida", false) }

            override fun messageArrived(topic: String, message: MqttMessage) {
                val json = JSONObject(String(message.payload))
                main.post { receive(topic.removePrefix("privatechat/"), json) }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        update { copy(status = "Conectando…") }
        inBackground {
            it.connect()
            it.subscribe((groups + "privatechat/$userId").toTypedArray())
            setConnected("Conectado", true)
        }
    }

    fun disconnect() {
        inBackground { it.disconnect(); it.close(); setConnected("Desconectado", false) }
        client = null
    }

    /** chat is my id for a private message, else the group's; my own echo in a group is dropped. */
    private fun receive(chat: String, json: JSONObject) {
        val sender = json.getString("from")
        if (sender == userId) return
        val from = if (chat == userId) sender else chat
        if (state.value.contacts.none { it.username == from }) keep(Contact(from, from, "PENDING"))
        keep(UiMessage(from = from, to = userId, text = (if (chat == userId) "" else "$sender: ") + json.optString("text"),
            mimeType = json.optString("mimeType").ifEmpty { null }, isRead = from == selectedContact.value,
            media = json.optString("media").ifEmpty { null }?.let { mediaFile(Base64.decode(it, 0)) }))
    }

    private fun mediaFile(bytes: ByteArray) = File(app.filesDir, "media_${System.nanoTime()}").apply { writeBytes(bytes) }.path

    private fun send(contact: String, text: String, mimeType: String? = null, bytes: ByteArray? = null) {
        keep(UiMessage(from = userId, to = contact, text = text, mimeType = mimeType, media = bytes?.let(::mediaFile), isRead = true))
        val json = JSONObject().put("from", userId).put("to", contact).put("text", text).put("mimeType", mimeType)
            .put("media", bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
        inBackground { it.publish("privatechat/$contact", MqttMessage(json.toString().toByteArray())) }
    }

    fun sendMessage(contact: String, text: String) = send(contact, text)

    fun sendMediaMessage(contact: String, uri: Uri, mimeType: String? = null) =
        send(contact, "", mimeType ?: app.contentResolver.getType(uri), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

    fun refreshMessages(contact: String) {
        messages.removeAll { it.from == contact || it.to == contact }
        messages.addAll(loadMessages("SELECT * FROM messages WHERE ? IN (sender, recipient)", contact))
    }

    fun markChatAsRead(contact: String) {
        db.execSQL("UPDATE messages SET isRead = 1 WHERE sender = ? AND recipient = ?", arrayOf(contact, userId))
        messages.replaceAll { if (it.from == contact && it.to == userId) it.copy(isRead = true) else it }
    }

    fun saveContact(contact: String, name: String, publicKey: String) = keep(Contact(contact, name, "ACCEPTED", publicKey))

    fun createPrivateChat(id: String) {
        if (state.value.visibleContacts.none { it.username == id }) keep(Contact(id, id, "ACCEPTED"))
    }

    fun createGroupChat(name: String) {
        keep(Contact("grupo-$name", name, "ACCEPTED"))
        inBackground { it.subscribe("privatechat/grupo-$name") }
    }

    fun clearChatMessages(contact: String) {
        db.execSQL("DELETE FROM messages WHERE ? IN (sender, recipient)", arrayOf(contact))
        messages.removeAll { it.from == contact || it.to == contact }
    }

    fun deleteConversation(contact: String) {
        clearChatMessages(contact)
        db.execSQL("DELETE FROM contacts WHERE username = ?", arrayOf(contact))
        update { copy(contacts = contacts.filter { it.username != contact }) }
    }

    fun deleteMessage(message: UiMessage) {
        db.execSQL("DELETE FROM messages WHERE id = ?", arrayOf(message.id))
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
