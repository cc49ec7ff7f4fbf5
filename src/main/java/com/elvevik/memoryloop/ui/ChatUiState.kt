/*
 * Immutable chat screen state; every field has a default, so ChatUiState() means idle, with no
 * stream text, injected memories, status or error.
 */
package com.elvevik.memoryloop.ui

import com.elvevik.memoryloop.data.MemoryEntity

data class ChatUiState(
    val streaming: Boolean = false,
    val streamText: String = "",
    val streamReasoning: String = "",
    /** 本次发送注入上下文的记忆（供 UI 展示"记忆已参与"）。 */
    val injected: List<MemoryEntity> = emptyList(),
    val loopStatus: String? = null,
    val error: String? = null,
)
