package com.ixverix.privatechat

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheChatsList() {
        rule.onNodeWithText("Desconectado").assertIsDisplayed()
        rule.onNodeWithText("Mi ID: ", substring = true).assertIsDisplayed()
    }
}
