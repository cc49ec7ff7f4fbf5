/*
 * Classifies one paragraph line as heading, bullet, quote or plain text.
 */
package com.elvevik.memoryloop.ui.components

/**
 * Every kind keeps its rawText, so callers can read text without matching the kind.
 */
internal sealed interface ParagraphLine { val rawText: String
    data class Heading(val level: Int, override val rawText: String) : ParagraphLine
    data class Bullet(val marker: String, override val rawText: String) : ParagraphLine
    data class Quote(override val rawText: String) : ParagraphLine
    data class Plain(override val rawText: String) : ParagraphLine
}
