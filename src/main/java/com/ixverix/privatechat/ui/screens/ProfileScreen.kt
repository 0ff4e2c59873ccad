package com.ixverix.privatechat.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixverix.privatechat.model.AppColor

@Composable
fun ProfileScreen(
    displayName: String,
    selectedColor: AppColor,
    onUpdateDisplayName: (String) -> Unit,
    onUpdateColor: (AppColor) -> Unit,
    onBack: () -> Unit
) {
    var name by remember { mutableStateOf(displayName) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onBack) { Text("← Volver") }
        OutlinedTextField(name, { name = it }, label = { Text("Nombre visible") })
        Button({ if (name.isNotBlank()) onUpdateDisplayName(name.trim()) },
            colors = ButtonDefaults.buttonColors(containerColor = selectedColor.color)) { Text("Guardar nombre") }
        AppColor.entries.forEach { color ->
            Button({ onUpdateColor(color) }, colors = ButtonDefaults.buttonColors(containerColor = color.color)) {
                Text(if (color == selectedColor) "✓ ${color.name}" else color.name)
            }
        }
    }
}
