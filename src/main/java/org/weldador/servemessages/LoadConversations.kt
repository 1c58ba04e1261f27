/*
 * Suspending call that returns whatever Store.conversations yields for the context.
 */
package org.weldador.servemessages

import android.content.Context

suspend fun loadConversations(ctx: Context) = Store.conversations(ctx)
