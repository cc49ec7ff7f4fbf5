/*
 * Renders a message as a line labeled user or assistant, with content cut to 2000 characters.
 */
package com.elvevik.memoryloop.memory

import com.elvevik.memoryloop.data.MessageEntity

object ConversationLineFormatter : (MessageEntity) -> CharSequence {
    override fun invoke(m: MessageEntity): CharSequence =
        "${if (m.role == "user") "用户" else "助手"}: ${m.content.take(2000)}"
}
