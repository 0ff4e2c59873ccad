package com.ixverix.privatechat.model

import androidx.compose.ui.graphics.Color

enum class AppColor(val color: Color) {
    AZUL(Color(0xFF1565C0)),
    VERDE(Color(0xFF2E7D32)),
    ROJO(Color(0xFFC62828)),
    MORADO(Color(0xFF6A1B9A))
}
