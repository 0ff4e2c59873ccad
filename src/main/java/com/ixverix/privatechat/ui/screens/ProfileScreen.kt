package com.ixverix.privatechat.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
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
