/*
 * Stream events: reasoning and text deltas, a failure message, or completion.
 */
package com.elvevik.memoryloop.llm

sealed interface StreamEvent {
    data class Reasoning(val delta: String) : StreamEvent
    data class Text(val delta: String) : StreamEvent
    data class Failed(val message: String) : StreamEvent
    object Done : StreamEvent
}
