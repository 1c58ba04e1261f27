package org.weldador.servemessages

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnInbox() {
        rule.onNodeWithText("Messages").assertExists()
        rule.onNodeWithText("No conversations").assertExists()
    }
}
