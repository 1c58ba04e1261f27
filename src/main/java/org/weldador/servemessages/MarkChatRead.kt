/*
 * Marks the chat screen's thread as read through Store.
 */
package org.weldador.servemessages

import android.content.Context

suspend fun markChatRead(ctx: Context, s: Screen.Chat) = Store.markRead(ctx, s.thread)
