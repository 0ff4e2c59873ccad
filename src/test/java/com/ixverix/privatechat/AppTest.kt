package com.ixverix.privatechat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import org.eclipse.paho.client.mqttv3.*
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.util.concurrent.*

/** A microphone for Robolectric: the recording's file exists, as on a device. */
@Implements(MediaRecorder::class)
class RecorderShadow : ShadowMediaRecorder() {
    @Implementation override fun setOutputFile(path: String) = super.setOutputFile(path).also { File(path).createNewFile() }
}

/** The chat tests need the broker at server_uri; another Paho client there plays the user "otro". */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecorderShadow::class], qualifiers = "w400dp-h800dp")
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val received = LinkedBlockingQueue<JSONObject>()
    val other = MqttClient(RuntimeEnvironment.getApplication().getString(R.string.server_uri), "otro", MemoryPersistence())
    val me get() = rule.activity.getSharedPreferences("privatechat", 0).getString("userId", null)

    fun click(text: String) = rule.onNodeWithText(text).performClick()
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    fun see(text: String) = rule.waitUntil(5000) { count(text) > 0 }
    fun create(chat: String, button: String) { type("ID de usuario o nombre de grupo", chat); click(button) }
    fun listen(topic: String) = other.apply { connect() }.subscribe(topic) { _, m -> received.add(JSONObject(String(m.payload))) }
    fun say(topic: String, from: String, text: String) =
        other.publish(topic, MqttMessage(JSONObject().put("from", from).put("text", text).toString().toByteArray()))
    fun connect() { click("Conectar"); see("Conectado") }

    init { // Robolectric keeps statics between tests: the factory would hand the last test's Application on.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    }

    @After fun close() {
        if (other.isConnected) other.disconnect()
    }

    @Test fun startShowsOwnIdAndStatus() {
        see("Mi ID: "); see("Desconectado")
    }

    @Test fun createsChatsAndChangesProfile() {
        create("bob", "Chat privado"); create("amigos", "Chat de grupo"); create(" ", "Chat privado")
        see("bob"); see("amigos")
        rule.onNode(hasScrollAction()).onChildren().assertCountEquals(2)
        click("Perfil"); type("Nombre visible", "Ana"); click("Guardar nombre"); click("VERDE")
        see("✓ VERDE"); click("← Volver"); see("Ana")
    }

    @Test fun chatSendsMediaSavesAndDeletes() {
        create("bob", "Chat privado"); click("bob"); see("Usuario desconocido")
        type("Nombre", "Bob"); click("Guardar contacto"); see("Bob")
        type("Mensaje", "hola"); click("Enviar"); see("hola")

        val picture = File(rule.activity.cacheDir, "p.png")
        picture.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Galería")
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(rule.activity, "com.ixverix.privatechat.fileprovider", picture)))
        rule.waitUntil { rule.onAllNodesWithContentDescription("Imagen").fetchSemanticsNodes().isNotEmpty() }

        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Grabar"); see("Grabando 0:00"); click("Cancelar")
        click("Grabar"); click("Detener"); see("Nota de voz")
        assertEquals(1, count("Nota de voz"))

        rule.onAllNodesWithText("Borrar")[0].performClick(); rule.waitUntil { count("hola") == 0 }
        click("Vaciar"); rule.waitUntil { count("Borrar") == 0 }
        click("Eliminar"); see("Mi ID: ")
        assertEquals(0, count("Bob"))
    }

    @Test fun exchangesMessagesAndMakesRequests() {
        listen("privatechat/otro"); connect()
        create("otro", "Chat privado"); click("otro")
        type("Mensaje", "hola"); click("Enviar")
        val sent = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals(listOf(me, "otro", "hola"), listOf(sent["from"], sent["to"], sent["text"]))
        say("privatechat/$me", "otro", "qué tal"); see("qué tal")
        click("←"); say("privatechat/$me", "extraño", "buenas"); see("Solicitudes"); see("extraño")
        click("Desconectar"); see("Desconectado")
    }

    @Test fun sharesAGroupWithoutMyEcho() {
        listen("privatechat/grupo-amigos"); connect()
        create("amigos", "Chat de grupo")
        rule.waitUntil { say("privatechat/grupo-amigos", "otro", "hola grupo"); count("otro: hola grupo") > 0 }
        click("amigos"); type("Mensaje", "hola a todos"); click("Enviar")
        generateSequence { received.poll(5, TimeUnit.SECONDS)!! }.first { it["from"] == me }
        Thread.sleep(500)
        assertEquals(1, count("hola a todos"))
    }

    @Test fun countsUnreadUntilTheChatOpens() {
        listen("privatechat/otro"); connect()
        say("privatechat/$me", "otro", "uno"); say("privatechat/$me", "otro", "dos"); see("dos")
        rule.onNodeWithText("2").assertExists()
        click("otro"); click("←"); see("Mi ID")
        rule.onNodeWithText("2").assertDoesNotExist()
    }
}
