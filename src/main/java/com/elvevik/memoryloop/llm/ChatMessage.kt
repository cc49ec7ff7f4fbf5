package com.elvevik.memoryloop.llm

/** 发给模型的一条消息：role 为 system / user / assistant。 */
data class ChatMessage(val role: String, val content: String)
