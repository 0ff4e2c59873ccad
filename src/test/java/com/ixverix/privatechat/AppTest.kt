/*
 * Robolectric tests that drive the real activity by on-screen text on a 400×800 dp screen. The
 * first two tests need only local storage. chatsThroughTheServer needs the broker in server_uri
 * and talks to the app through a second client with the id otro. Waits go through see, which polls
 * for up to five seconds.
 */
package com.ixverix.privatechat

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.eclipse.paho.client.mqttv3.*
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.Config
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    fun click(text: String) = rule.onNodeWithText(text).performClick()
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    // Counts substring matches, so count("(2)") also finds extraño (2).
    fun count(text: String) = rule.onAllNodesWithText(text, true).fetchSemanticsNodes().size
    fun see(text: String) = rule.waitUntil(5000) { count(text) > 0 }
    fun create(chat: String, button: String) = type("ID de usuario o nombre de grupo", chat).also { click(button) }

    @Test fun startShowsOwnIdAndStatus() {
        see("Mi ID: "); see("Desconectado")
        println(rule.onRoot().printToString())
    }

    @Test fun createsChatsSendsPhotoDeletesAndChangesProfile() {
        create("bob", "Chat privado"); click("bob"); see("Usuario desconocido")
        type("Nombre", "Bob"); click("Guardar contacto"); see("Bob")
        type("Mensaje", "hola"); click("Enviar")
        click("Cámara")
        // Answers the camera intent the screen started with RESULT_OK (-1) and an empty Intent.
        Shadows.shadowOf(rule.activity).apply { receiveResult(nextStartedActivityForResult.intent, -1, Intent()) }
        see("[image/jpeg]")
        rule.onAllNodesWithText("Borrar")[0].performClick(); rule.onNodeWithText("hola").assertDoesNotExist()
        click("Vaciar"); rule.onNodeWithText("Borrar").assertDoesNotExist()
        click("Eliminar"); see("Mi ID: ")
        Assert.assertEquals(0, count("Bob"))
        click("Perfil"); type("Nombre visible", "Ana"); click("Guardar nombre"); click("VERDE")
        see("✓ VERDE"); click("← Volver"); see("Ana")
    }

    @Test fun chatsThroughTheServer() {
        // Acts as user otro and queues every payload that reaches its own topic.
        val other = MqttClient(rule.activity.getString(R.string.server_uri), "otro", MemoryPersistence()).apply { connect() }
        val received = LinkedBlockingQueue<String>()
        other.subscribe("privatechat/otro") { _, m -> received.add(String(m.payload)) }
        fun say(to: String, text: String, from: String = "otro") =
            other.publish("privatechat/$to", MqttMessage("{\"from\":\"$from\",\"text\":\"$text\"}".toByteArray()))
        click("Conectar"); see("Conectado")
        val me = rule.activity.getSharedPreferences("privatechat", 0).getString("userId", null)
        create("amigos", "Chat de grupo"); create("otro", "Chat privado"); click("otro")
        type("Mensaje", "hola"); click("Enviar")
        // The exact match holds because the null mimeType and media keys are left out of the JSON.
        Assert.assertEquals("{\"from\":\"$me\",\"to\":\"otro\",\"text\":\"hola\"}", received.poll(5, TimeUnit.SECONDS))
        say("$me", "qué tal"); see("qué tal")
        // Two messages from an unknown sender must show it as a pending request with two unread.
        click("←"); say("$me", "buenas", "extraño"); say("$me", "¿hola?", "extraño"); see("¿hola?")
        see("Solicitudes"); see("extraño (2)"); click("extraño (2)"); click("←"); see("Mi ID")
        // Opening that chat and leaving it clears its unread count.
        Assert.assertEquals(0, count("(2)"))
        // Publishes again on each poll until the group message appears as sender: text.
        rule.waitUntil { say("grupo-amigos", "hola grupo"); count("otro: hola grupo") > 0 }
        click("Desconectar"); see("Desconectado")
    }
}
