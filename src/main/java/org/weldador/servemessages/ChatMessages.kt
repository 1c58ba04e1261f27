/*
 * Loads the message list for the chat screen's thread from Store.
 */
package org.weldador.servemessages

import android.content.Context

suspend fun chatMessages(ctx: Context, s: Screen.Chat): List<Msg> = Store.messages(ctx, s.thread)
