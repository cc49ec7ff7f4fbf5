/*
 * Renders a small subset of Markdown as Compose UI. MarkdownText turns the source into blocks with
 * parseMarkdown: fenced code blocks, and paragraphs of consecutive non-blank lines. classifyLine
 * gives each paragraph line a kind: heading, bullet, numbered item, quote or plain. ParagraphView
 * draws every line as its own Text and passes all lines except headings through
 * appendInlineWithBr, a small state machine that styles bold, italic and inline code.
 * BlockCodeView draws each fenced block in a rounded monospace box.
 */
package com.elvevik.memoryloop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Minimal line-aware Markdown text renderer.
 * Supports paragraph splitting ("\n\n"), headings, bold, italic, inline code, code blocks, bullet/ordered lists, quotes.
 * Only compatible with basic Compose text; for full rich markdown consider a library.
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
) {
    val codeBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    // codeBg is a key, so a theme colour change also triggers a re-parse, not only a text change.
    val blocks = remember(text, codeBg) { parseMarkdown(text) }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        blocks.forEach { b ->
            when (b) {
                is Block.Paragraph -> ParagraphView(b, color, codeBg)
                is Block.Code -> BlockCodeView(b, color)
            }
        }
    }
}

private fun parseMarkdown(src: String): List<Block> {
    // Converts CRLF first and then lone CR, so a "\r\n" pair becomes a single newline rather than
    // two.
    val lines = src.replace("\r\n", "\n").replace("\r", "\n").split("\n")
    val out = mutableListOf<Block>()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        when {
            // Any text after the opening fence is dropped. If no closing fence follows, the block
            // runs to the end of the source.
            line.trim().startsWith("```") -> {
                val codeLines = StringBuilder()
                i++ // skip ```
                while (i < lines.size && !lines[i].trim().startsWith("```")) {
                    if (codeLines.isNotEmpty()) codeLines.append('\n')
                    codeLines.append(lines[i]); i++
                }
                // Steps past the closing fence only if one was found, so an unterminated block
                // ends cleanly at end of input.
                if (i < lines.size) i++ // skip closing ```
                out.add(Block.Code(codeLines.toString()))
            }
            else -> {
                val pl = mutableListOf<String>()
                // Stops at a blank line or at a fence line. The next iteration then starts a new
                // paragraph or code block. Example: "a\nb\n\n```\nx\n```" gives Paragraph[a, b]
                // followed by Code("x").
                while (i < lines.size && lines[i].isNotBlank() && !lines[i].trim().startsWith("```")) {
                    pl.add(lines[i]); i++
                }
                // pl is empty only when the loop starts on a blank line. Skipping blank lines
                // afterwards means every iteration advances i, so the outer loop always ends.
                if (pl.isNotEmpty()) out.add(Block.Paragraph(pl.map { classifyLine(it) }))
                // skip blank lines
                while (i < lines.size && lines[i].isBlank()) i++
            }
        }
    }
    return out
}

private fun classifyLine(raw: String): ParagraphLine {
    val t = raw.trimStart()
    // Headings allow one to three hashes followed by whitespace. "#### x" or "#x" do not match and
    // stay plain lines.
    Regex("^(#{1,3})\\s+(.+)$").matchEntire(t)?.let { m ->
        return ParagraphLine.Heading(level = m.groupValues[1].length, rawText = m.groupValues[2])
    }
    // A space is required after the marker, so a line that starts with "**bold**" is not taken for
    // a bullet.
    Regex("^([*+\\-])\\s+(.+)$").matchEntire(t)?.let { m ->
        return ParagraphLine.Bullet(marker = "•", rawText = m.groupValues[2])
    }
    // The original number is kept as the marker, so "3. item" shows "3." rather than being
    // renumbered.
    Regex("^(\\d+)\\.\\s+(.+)$").matchEntire(t)?.let { m ->
        return ParagraphLine.Bullet(marker = m.groupValues[1] + ".", rawText = m.groupValues[2])
    }
    if (t.startsWith("> ")) return ParagraphLine.Quote(rawText = t.removePrefix("> "))
    if (t == ">") return ParagraphLine.Quote(rawText = "")
    // A plain line keeps its leading whitespace, because raw is returned rather than the trimmed
    // t.
    return ParagraphLine.Plain(rawText = raw)
}

@Composable
private fun ParagraphView(block: Block.Paragraph, color: Color, codeBg: Color) {
    val baseStyle = MaterialTheme.typography.bodyMedium.copy(color = color)
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        block.lines.forEach { line ->
            when (line) {
                is ParagraphLine.Heading -> {
                    // Heading text is appended as is, without inline parsing, so asterisks or
                    // backticks inside a heading show literally.
                    Text(
                        text = buildAnnotatedString {
                            withStyle(
                                when (line.level) {
                                    // Level 1 uses headlineSmall, level 2 uses titleLarge, and
                                    // level 3 falls to titleMedium.
                                    1 -> MaterialTheme.typography.headlineSmall.copy(color = color, fontWeight = FontWeight.Bold)
                                    2 -> MaterialTheme.typography.titleLarge.copy(color = color, fontWeight = FontWeight.Bold)
                                    else -> MaterialTheme.typography.titleMedium.copy(color = color, fontWeight = FontWeight.Bold)
                                }.toSpanStyle(),
                            ) {
                                append(line.rawText)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                is ParagraphLine.Bullet -> {
                    Text(
                        text = buildAnnotatedString {
                            withStyle(SpanStyle(color = color, fontWeight = FontWeight.SemiBold)) {
                                // The marker plus two spaces forms a semibold prefix; the item
                                // text after it gets inline styling.
                                append(line.marker + "  ")
                            }
                            appendInlineWithBr(line.rawText, baseStyle.toSpanStyle(), codeBg)
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                is ParagraphLine.Quote -> {
                    // IntrinsicSize.Min gives the Row the height of its tallest child, the wrapped
                    // text. This lets the bar's fillMaxHeight stretch to the full height of the
                    // quote.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(vertical = 1.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Spacer(modifier = Modifier.width(3.dp))
                        Box(
                            modifier = Modifier
                                .width(3.dp)
                                .fillMaxHeight()
                                .background(color.copy(alpha = 0.6f))
                                .padding(vertical = 2.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = buildAnnotatedString { appendInlineWithBr(line.rawText, baseStyle.toSpanStyle(), codeBg) },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
                is ParagraphLine.Plain -> {
                    Text(
                        text = buildAnnotatedString { appendInlineWithBr(line.rawText, baseStyle.toSpanStyle(), codeBg) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

@Composable
private fun BlockCodeView(block: Block.Code, color: Color) {
    val codeBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    val codeColor = MaterialTheme.colorScheme.onSurface
    val codeStyle = MaterialTheme.typography.bodySmall.copy(
        fontFamily = FontFamily.Monospace,
        color = codeColor,
    )
    // The outer padding acts as spacing around the box, the background fills the rounded shape,
    // and the inner padding insets the text from its edges.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(codeBg, RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        // Blank content is replaced with one space, so an empty fenced block still shows a box one
        // line tall.
        Text(
            text = block.content.ifBlank { " " },
            style = codeStyle,
            softWrap = true
        )
    }
}

/**
 * Each call starts in plain state, so styles never carry over from one line to the next. Markers
 * are consumed and not shown. Example: "a **b** `c`" gives "a " in base style, "b" bold, " " base
 * and "c" as code.
 */
private fun AnnotatedString.Builder.appendInlineWithBr(
    text: String,
    baseStyle: SpanStyle,
    codeBg: Color,
) {
    val bold = SpanStyle(fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    val italic = SpanStyle(fontStyle = FontStyle.Italic)
    val code = SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)

    var i = 0
    val n = text.length
    var state = 0 // 0: plain, 1: inside **, 2: inside *, 3: inside `
    val sb = StringBuilder()

    // Emits the buffered text with the span of the current state, then clears the buffer. Every
    // marker flushes first, so each run of text gets exactly one style.
    fun flush() {
        if (sb.isNotEmpty()) {
            withStyle(
                when (state) {
                    1 -> bold
                    2 -> italic
                    3 -> code
                    else -> baseStyle
                },
            ) { append(sb.toString()) }
            sb.clear()
        }
    }

    while (i < n) {
        when {
            // "**" is tested before a single "*" so that it toggles bold rather than opening
            // italic twice.
            i + 1 < n && text[i] == '*' && text[i + 1] == '*' -> {
                flush()
                // inside another style the marker is kept as literal text
                if (state != 0 && state != 1) { sb.append(text[i]); i += 1; continue }
                state = if (state == 1) 0 else 1; i += 2; continue
            }
            // Inside bold a lone "*" does not match here and falls through to be kept as literal
            // text.
            state != 1 && text[i] == '*' -> {
                flush()
                if (state != 0 && state != 2) { sb.append(text[i]); i += 1; continue }
                state = if (state == 2) 0 else 2; i += 1; continue
            }
            // Inside code the asterisk branches keep "*" as literal text, so "`a**b`" renders
            // "a**b" in code style.
            text[i] == '`' -> {
                flush()
                if (state != 0 && state != 3) { sb.append(text[i]); i += 1; continue }
                state = if (state == 3) 0 else 3; i += 1; continue
            }
            else -> { sb.append(text[i]); i += 1; continue }
        }
    }
    // A marker left unclosed keeps its style up to the end of the text. For example, "**abc"
    // renders "abc" bold.
    flush()
}
