/*
 * Models content as either a paragraph of typed lines or a code string.
 */
package com.elvevik.memoryloop.ui.components

internal sealed interface Block {
    data class Paragraph(val lines: List<ParagraphLine>) : Block
    data class Code(val content: String) : Block
}
