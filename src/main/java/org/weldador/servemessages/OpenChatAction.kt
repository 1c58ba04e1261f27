/*
 * Callback that navigates to the chat screen for one conversation.
 */
package org.weldador.servemessages

class OpenChatAction(
    private val go: (Screen) -> Unit,
    private val convo: Convo
) : () -> Unit {
    override fun invoke() {
        go(Screen.Chat(convo.id, convo.addresses))
    }
}
