/*
 * Renders the chat screen: ChatScreen reads the ViewModel's flows as Compose state and passes them
 * to the drawer, top bar and content area, while it keeps the draft input text in local state.
 * Stored messages are drawn by MessageBubble, and the reply still being produced is drawn by
 * StreamingBubble from the streaming text and reasoning in the UI state. LoopBanner shows how many
 * long-term memories were injected and a loop status line. InputBar shows a send button or a stop
 * button depending on the streaming flag. Sending clears the draft and hands the text to the
 * ViewModel.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.ui.ChatViewModel
import com.elvevik.memoryloop.ui.components.MarkdownText

/**
 * Each collectAsState below turns a ViewModel flow into state, so any emission recomposes the
 * screen. The draft text lives only here, not in the ViewModel, and the drawer, top bar and
 * content all receive the same scope and drawerState.
 */
@Composable
fun ChatScreen(vm: ChatViewModel = viewModel(), initialSessionId: String = "") {
    val ui by vm.ui.collectAsState()
    val messages by vm.messages.collectAsState()
    val sessions by vm.sessions.collectAsState()
    val currentSessionId by vm.currentSessionId.collectAsState()
    val currentTitle by vm.currentTitle.collectAsState()
    val memoryCount by vm.memoryCount.collectAsState()

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }

    // This runs again only when initialSessionId changes. It does nothing for an empty id, or when
    // that session is already current, so recomposing with the same id never calls selectSession
    // twice.
    LaunchedEffect(initialSessionId) {
        if (initialSessionId.isNotEmpty() && currentSessionId != initialSessionId) {
            vm.selectSession(initialSessionId)
        }
    }

    // 新消息或流式输出更新时滚动到最后一项
    LaunchedEffect(messages.size, ui.streamText, ui.streamReasoning) {
        // While streaming, the list holds one extra item for the in-progress bubble. For example,
        // 4 stored messages plus streaming gives 5 items, so the list scrolls to index 4. Because
        // the keys include the stream text, every new chunk restarts this effect, which cancels
        // the previous scroll animation and starts a new one.
        val itemsCount = messages.size + if (ui.streaming) 1 else 0
        if (itemsCount > 0) listState.animateScrollToItem(itemsCount - 1)
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                ChatDrawerContent(
                    currentSessionId = currentSessionId,
                    vm = vm,
                    scope = scope,
                    drawerState = drawerState,
                    sessions = sessions
                )
            }
        }
    ) {
        // onSend reads input into a local before clearing it, so vm.send gets the typed text and
        // not the empty string.
        Scaffold(
            topBar = {
                ChatTopBar(currentTitle, memoryCount, scope, drawerState, vm)
            }
        ) { pad ->
            ChatContent(
                pad, listState, messages, ui, vm,
                input = input,
                onInputChange = { input = it },
                onSend = {
                    val text = input
                    input = ""
                    vm.send(text)
                },
                onStop = { vm.stopStreaming() }
            )
        }
    }
}

/**
 * Draws nothing when no memories were injected and there is no status. The banner toggles the
 * preview list on tap, but only when injectedCount is above zero, so a status-only banner cannot
 * expand.
 */
@Composable
fun LoopBanner(injectedCount: Int, injectedPreview: List<String>, loopStatus: String?) {
    if (injectedCount == 0 && loopStatus == null) return
    var expanded by remember { mutableStateOf(false) }
    Surface(
        color = MaterialTheme.colorScheme.primaryContainer,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = injectedCount > 0) { expanded = !expanded }
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            // The separator is added only if the memory part was already appended. With count 3
            // and status "s", the title is the memory label, then the ideographic-space separator,
            // then "s". With status only, the title is just "s".
            val titleText = buildString {
                if (injectedCount > 0) append("🧠 已注入 $injectedCount 条长期记忆")
                if (loopStatus != null) {
                    if (isNotEmpty()) append("\u3000·\u3000")
                    append(loopStatus)
                }
            }
            Text(
                titleText,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.labelMedium
            )
            // Each preview line is drawn as its own small Text with a leading dot. All of them are
            // shown, with no limit on how many.
            if (expanded) {
                Spacer(Modifier.height(6.dp))
                injectedPreview.forEach { line ->
                    Text(
                        "· $line",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/**
 * The caller's modifier is applied first and fillMaxWidth after it, so the hint always spans the
 * width and is centred within whatever height the caller gives it.
 */
@Composable
fun EmptyHint(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("记忆闭环", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                "说点什么。每轮对话结束会自动归档、\n提炼成长期记忆，下次对话自动带上。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun MessageBubble(m: MessageEntity) {
    // Only role "user" counts as the user. Every other role is drawn left-aligned on
    // surfaceVariant. The sharper 6dp corner sits at the bottom on the sender's side: bottom-end
    // for the user, bottom-start otherwise. The bubble takes 88% of the row width.
    val isUser = m.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            shape = RoundedCornerShape(
                topStart = 16.dp,
                topEnd = 16.dp,
                bottomEnd = if (isUser) 6.dp else 16.dp,
                bottomStart = if (isUser) 16.dp else 6.dp
            ),
            color = if (isUser) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.fillMaxWidth(0.88f)
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                // The reasoning section appears only when reasoning is non-null and contains
                // non-whitespace characters. When it does, a spacer separates it from the body
                // text.
                if (!m.reasoning.isNullOrBlank()) {
                    ReasoningBlock(m.reasoning)
                    Spacer(Modifier.height(8.dp))
                }
                // The body colour is chosen to match the bubble background. The same colour at 60%
                // alpha is used for the placeholder shown when the content is blank.
                val c = if (isUser) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurface
                if (m.content.isNotBlank()) {
                    // 正文按 Markdown 渲染
                    MarkdownText(m.content, Modifier.fillMaxWidth(), c)
                } else {
                    Text("（空回复）", color = c.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Starts collapsed. The open flag is remembered per instance, so each message's reasoning expands
 * independently. The header arrow switches between the two triangle glyphs as the state flips.
 */
@Composable
private fun ReasoningBlock(text: String) {
    var open by remember { mutableStateOf(false) }
    Column {
        Text(
            if (open) "▾ 思考过程" else "▸ 思考过程",
            modifier = Modifier.clickable { open = !open },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        if (open) {
            Spacer(Modifier.height(4.dp))
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

/**
 * Picks one of three states. If reasoning has arrived but no text, it shows a thinking label and
 * the tail of the reasoning. If both are blank, it shows a spinner. Once any text arrives, it
 * shows the text as Markdown and no longer shows the reasoning. The shape and width match an
 * assistant MessageBubble.
 */
@Composable
fun StreamingBubble(text: String, reasoning: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            shape = RoundedCornerShape(
                topStart = 16.dp,
                topEnd = 16.dp,
                bottomEnd = 16.dp,
                bottomStart = 6.dp
            ),
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.fillMaxWidth(0.88f)
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                if (reasoning.isNotBlank() && text.isBlank()) {
                    Text(
                        "思考中…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.height(4.dp))
                    // 只显示思考内容的最后 300 个字符
                    Text(
                        reasoning.takeLast(300),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        fontFamily = FontFamily.Monospace
                    )
                } else if (text.isBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("正在回复…", style = MaterialTheme.typography.labelSmall)
                    }
                } else {
                    MarkdownText(
                        text, Modifier.fillMaxWidth(),
                        MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}

/**
 * The stop button replaces the send button for as long as streaming is true. Bottom alignment
 * keeps the button level with the field's last line as the field grows to five lines.
 */
@Composable
fun InputBar(
    value: String,
    onValueChange: (String) -> Unit,
    streaming: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit
) {
    Surface(tonalElevation = 3.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                placeholder = { InputPlaceholder() },
                modifier = Modifier.weight(1f),
                maxLines = 5,
                shape = RoundedCornerShape(20.dp)
            )
            Spacer(Modifier.width(8.dp))
            if (streaming) {
                TextButton(onClick = onStop, modifier = Modifier.height(56.dp)) {
                    StopButtonLabel()
                }
            } else {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The button is disabled when the draft is empty or whitespace-only. The round
                    // primary-coloured backdrop is drawn by the Box whether or not the button is
                    // enabled.
                    IconButton(onClick = onSend, enabled = value.isNotBlank()) {
                        SendButtonIcon()
                    }
                }
            }
        }
    }
}
