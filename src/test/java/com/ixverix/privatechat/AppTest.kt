package com.ixverix.privatechat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import androidx.core.content.FileProvider
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

/** A microphone for Robolectric: the recording's file exists, as on a device. */
@Implements(MediaRecorder::class)
class RecorderShadow : ShadowMediaRecorder() {
    @Implementation override fun setOutputFile(path: String) = super.setOutputFile(path).also { File(path).createNewFile() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecorderShadow::class], qualifiers = "w400dp-h800dp")
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    fun click(text: String) = rule.onNodeWithText(text).performClick()
    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    fun see(text: String) = rule.waitUntil(5000) { count(text) > 0 }

    @Test fun startShowsOwnIdAndStatus() {
        see("Mi ID: "); see("Desconectado")
    }

    @Test fun createsChatsAndChangesProfile() {
        type("ID de usuario o nombre de grupo", "bob"); click("Chat privado")
        type("ID de usuario o nombre de grupo", "amigos"); click("Chat de grupo")
        type("ID de usuario o nombre de grupo", "  "); click("Chat privado")
        see("bob"); see("amigos")
        rule.onNode(hasScrollAction()).onChildren().assertCountEquals(2)
        click("Perfil"); type("Nombre visible", "Ana"); click("Guardar nombre"); click("VERDE")
        see("✓ VERDE"); click("← Volver"); see("Ana")
    }

    @Test fun chatSendsMediaSavesAndDeletes() {
        type("ID de usuario o nombre de grupo", "bob"); click("Chat privado"); click("bob")
        see("Usuario desconocido")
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
        assert(count("Nota de voz") == 1)

        rule.onAllNodesWithText("Borrar")[0].performClick(); rule.waitUntil { count("hola") == 0 }
        click("Vaciar"); rule.waitUntil { count("Borrar") == 0 }
        click("Eliminar"); see("Mi ID: ")
        assert(count("Bob") == 0)
    }
}
