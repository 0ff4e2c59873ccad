/*
 * Keeps the chat's state, persists it in SQLite and exchanges messages over MQTT through the Paho
 * client. Every database change goes through write, which runs the SQL and then reloads both
 * tables into the snapshot lists, so the lists that uiState copies mirror the database. Network
 * work runs on plain threads through inBackground, which only acts after connect has set client.
 * Incoming messages arrive through listener and are posted to the main looper before they touch
 * the lists or the database. Each user listens on privatechat/<userId>, and a group is a contact
 * named grupo-<name> whose topic all members share.
 */
package com.ixverix.privatechat.presentation

import android.app.Application
import android.net.Uri
import android.os.*
import android.util.Base64
import androidx.compose.runtime.*
import androidx.lifecycle.AndroidViewModel
import com.ixverix.privatechat.R
import com.ixverix.privatechat.model.*
import org.eclipse.paho.client.mqttv3.*
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import java.util.UUID
import kotlin.concurrent.thread

data class PrivateChatUiState(
    val connectedUserId: String, val displayName: String, val status: String, val isConnected: Boolean,
    val selectedColor: AppColor, val contacts: List<Contact>, val messages: List<UiMessage>
) {
    /**
     * ACCEPTED contacts show as chats and PENDING ones are unknown senders added by the listener.
     * Any other status appears in neither list.
     */
    val visibleContacts get() = contacts.filter { it.status == "ACCEPTED" }
    val pendingContacts get() = contacts.filter { it.status == "PENDING" }
    /**
     * Counts unread messages addressed to this user, grouped by conversation. For example, two
     * unread from extraño give {extraño=2}.
     */
    val unreadCounts get() = messages.filter { it.to == connectedUserId && !it.isRead }.groupingBy { it.from }.eachCount()
}

/** MQTT chats: I listen on privatechat/<own id>; the group N is the contact grupo-N, whose messages come as from it. */
class PrivateChatViewModel(private val app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("privatechat", 0)
    /**
     * Generated once from the first 8 characters of a random UUID and saved. It is also the MQTT
     * client id and the suffix of the user's own topic.
     */
    private val userId = prefs.getString("userId", null)
        ?: UUID.randomUUID().toString().take(8).also { prefs.edit().putString("userId", it).apply() }
    /**
     * Both tables are created on first open, and reload reads their columns by position, so the
     * column order here must match the mapping there.
     */
    private val db = app.openOrCreateDatabase("privatechat.db", 0, null).apply {
        execSQL("CREATE TABLE IF NOT EXISTS contacts (username PRIMARY KEY, displayName, status, publicKey)")
        execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY, sender, recipient, text, mimeType, isRead)")
    }
    private val main = Handler(Looper.getMainLooper())
    private var client: MqttClient? = null
    private val displayName = mutableStateOf(prefs.getString("displayName", null) ?: userId)
    private val color = mutableStateOf(AppColor.valueOf(prefs.getString("color", null) ?: "AZUL"))
    private val status = mutableStateOf("Desconectado")
    private val contacts = mutableStateListOf<Contact>()
    val selectedContact = mutableStateOf<String?>(null)
    val messages = mutableStateListOf<UiMessage>()
    /**
     * Recomputed whenever any state it reads changes. toList copies the lists, so each
     * PrivateChatUiState is a fixed snapshot.
     */
    val uiState: State<PrivateChatUiState> = derivedStateOf {
        PrivateChatUiState(userId, displayName.value, status.value, status.value == "Conectado", color.value, contacts.toList(), messages.toList())
    }

    init {
        reload()
    }

    /**
     * Replaces the list's contents with one mapped item per row, and use closes the cursor even if
     * mapping throws.
     */
    private fun <T> MutableList<T>.load(sql: String, row: android.database.Cursor.() -> T) {
        clear()
        db.rawQuery(sql, null).use { while (it.moveToNext()) add(it.row()) }
    }

    private fun reload() {
        contacts.load("SELECT * FROM contacts") { Contact(getString(0), getString(1), getString(2), getString(3)) }
        messages.load("SELECT * FROM messages") {
            UiMessage(getLong(0), getString(1), getString(2), getString(3), getString(4), getInt(5) == 1)
        }
    }

    /**
     * Each write reloads all contacts and messages, so its cost grows with the stored history.
     */
    private fun write(sql: String, vararg args: Any?) {
        db.execSQL(sql, args)
        reload()
    }

    /**
     * A plain INSERT, so an id that already exists fails with a constraint error instead of
     * replacing the row. isRead is bound as 1 or 0, which reload reads back with getInt.
     */
    private fun keep(m: UiMessage) =
        write("INSERT INTO messages VALUES (?, ?, ?, ?, ?, ?)", m.id, m.from, m.to, m.text, m.mimeType, m.isRead)

    /**
     * Keyed on username, so saving an existing contact overwrites it. For example, a PENDING
     * sender becomes ACCEPTED once saved.
     */
    private fun keep(c: Contact) = write("INSERT OR REPLACE INTO contacts VALUES (?, ?, ?, ?)", c.username, c.displayName, c.status, c.publicKey)

    /**
     * Status can change on background threads, so the update is posted to the main looper.
     */
    private fun setStatus(text: String) = main.post { status.value = text }

    /**
     * Does nothing while client is null. The running thread keeps the client it captured, and any
     * exception becomes the status Error: <message>.
     */
    private fun inBackground(work: (MqttClient) -> Unit) = client?.let { connected ->
        thread { runCatching { work(connected) }.onFailure { setStatus("Error: ${it.message}") } }
    }

    /**
     * Runs on Paho's callback thread and reads from, text and mimeType from the JSON payload.
     */
    private val listener = IMqttMessageListener { topic, message ->
        val json = JSONObject(String(message.payload))
        val sender = json.getString("from")
        val chat = topic.removePrefix("privatechat/")
        // On the own topic the conversation is the sender, otherwise it is the group in the topic.
        // For example, {from: otro, text: hola grupo} on privatechat/grupo-amigos is stored from
        // grupo-amigos with text otro: hola grupo.
        val from = if (chat == userId) sender else chat
        // Drops this user's own messages, which skips the echo of what it published to a group
        // topic.
        if (sender != userId) main.post {
            // An unknown conversation is added as PENDING, which lists it under Solicitudes.
            if (contacts.none { it.username == from }) keep(Contact(from, from, "PENDING"))
            // The message counts as read only if its conversation is the selectedContact. An empty
            // mimeType becomes null.
            keep(UiMessage(from = from, to = userId, text = (if (chat == userId) "" else "$sender: ") + json.optString("text"),
                mimeType = json.optString("mimeType").ifEmpty { null }, isRead = from == selectedContact.value))
        }
    }

    fun connect() {
        // The topics are fixed now from the contacts: the own topic plus each group's, such as
        // privatechat/grupo-amigos.
        val topics = contacts.map { "privatechat/${it.username}" }.filter { "/grupo-" in it } + "privatechat/$userId"
        client = MqttClient(app.getString(R.string.server_uri), userId, MemoryPersistence())
        inBackground {
            it.connect()
            topics.forEach { topic -> it.subscribe(topic, listener) }
            setStatus("Conectado")
        }
    }

    fun disconnect() {
        inBackground { it.disconnect(); setStatus("Desconectado") }
        // Cleared at once so no new work starts, while the disconnect thread still holds its own
        // reference.
        client = null
    }

    private fun send(contact: String, text: String, mimeType: String? = null, bytes: ByteArray? = null) {
        // Stored as read before publishing, so the message stays in the chat even if the publish
        // fails.
        keep(UiMessage(from = userId, to = contact, text = text, mimeType = mimeType, isRead = true))
        // org.json drops keys whose value is null, so a text message carries only from, to and
        // text.
        val json = JSONObject().put("from", userId).put("to", contact).put("text", text).put("mimeType", mimeType)
            .put("media", bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
        inBackground { it.publish("privatechat/$contact", MqttMessage(json.toString().toByteArray())) }
    }

    fun sendMessage(contact: String, text: String) = send(contact, text)

    /**
     * Reads the whole content into memory, and the MIME type falls back to the resolver's. The
     * empty text makes the screens show [mimeType].
     */
    fun sendMediaMessage(contact: String, uri: Uri, mimeType: String? = null) =
        send(contact, "", mimeType ?: app.contentResolver.getType(uri), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

    fun refreshMessages(contact: String) = reload()

    /**
     * Marks only the messages this contact sent to this user.
     */
    fun markChatAsRead(contact: String) = write("UPDATE messages SET isRead = 1 WHERE sender = ? AND recipient = ?", contact, userId)

    fun saveContact(contact: String, name: String, publicKey: String) = keep(Contact(contact, name, "ACCEPTED", publicKey))

    fun createPrivateChat(id: String) = keep(Contact(id, id, "ACCEPTED"))

    fun createGroupChat(name: String) {
        keep(Contact("grupo-$name", name, "ACCEPTED"))
        // Subscribes at once only when connected. Otherwise the next connect finds the group among
        // the contacts.
        inBackground { it.subscribe("privatechat/grupo-$name", listener) }
    }

    /**
     * Deletes every message where the contact is the sender or the recipient, which covers a
     * group's incoming and outgoing messages.
     */
    fun clearChatMessages(contact: String) = write("DELETE FROM messages WHERE ? IN (sender, recipient)", contact)

    fun deleteConversation(contact: String) {
        clearChatMessages(contact)
        write("DELETE FROM contacts WHERE username = ?", contact)
    }

    fun deleteMessage(message: UiMessage) = write("DELETE FROM messages WHERE id = ?", message.id)

    /**
     * Saved asynchronously with apply and shown at once through the state.
     */
    fun updateDisplayName(name: String) {
        prefs.edit().putString("displayName", name).apply()
        displayName.value = name
    }

    fun updateColor(color: AppColor) {
        prefs.edit().putString("color", color.name).apply()
        this.color.value = color
    }
}
