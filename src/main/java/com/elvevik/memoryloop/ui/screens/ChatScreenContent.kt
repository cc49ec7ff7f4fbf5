/*
 * Lays out the chat screen's body as a column: a memory banner, an optional error bar, then either
 * an empty hint or the message list, and the input bar at the bottom. ChatContent wraps the
 * incoming messages and UI state in stable holders, builds a ChatScreenContent from them and calls
 * it straight away with the scaffold padding. Input text and the send and stop callbacks stay
 * owned by the caller and are only passed through.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.ui.ChatUiState
import com.elvevik.memoryloop.ui.ChatViewModel

/**
 * Holds State wrappers rather than plain values, so the list content can key on holders that do
 * not change between recompositions.
 */
private class ChatScreenContent(
    private val listState: LazyListState,
    private val messages: State<List<MessageEntity>>,
    private val ui: State<ChatUiState>,
    private val vm: ChatViewModel,
    private val input: String,
    private val onInputChange: (String) -> Unit,
    private val onSend: () -> Unit,
    private val onStop: () -> Unit,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                // 键盘弹出时整列上移，输入框贴在键盘上方。
                .imePadding(),
        ) {
            // The count covers every injected item, but only the first three contents are
            // previewed; five injected memories give a count of 5 and three preview strings.
            LoopBanner(
                injectedCount = ui.value.injected.size,
                // 只带条数 + top3 记忆“内容”进横幅。
                injectedPreview = ui.value.injected.take(3).map { it.content },
                loopStatus = ui.value.loopStatus,
            )
            // 内联出错条。
            ui.value.error?.let { err ->
                Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
                    // Shown only while ui.error is non-null, between the banner and the messages.
                    ErrorContent(err, vm)
                }
            }
            // While streaming, the list is shown even with no stored messages yet; the hint
            // appears only when both conditions hold.
            if (messages.value.isEmpty() && !ui.value.streaming) {
                EmptyHint(Modifier.weight(1f))
            } else {
                // weight(1f) gives the list (or the hint) all height left between the banner area
                // and the input bar.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    content = remember(messages, ui) {
                        // Remembered on the holder objects, so this content lambda survives new
                        // messages instead of being rebuilt.
                        messageListContent(messages, ui)
                    },
                )
            }
            InputBar(
                value = input,
                onValueChange = onInputChange,
                streaming = ui.value.streaming,
                onSend = onSend,
                onStop = onStop,
            )
        }
    }
}

/** ChatScreen 的内容区：输入框状态与发送/停止由 ChatScreen 持有，这里只转交。 */
@Composable
internal fun ChatContent(
    pad: PaddingValues,
    listState: LazyListState,
    messages: List<MessageEntity>,
    ui: ChatUiState,
    vm: ChatViewModel,
    input: String,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
) {
    // The holders stay the same across recompositions and only their values follow, so the
    // list content built from them is not rebuilt on every new message.
    val messagesState = rememberUpdatedState(messages)
    val uiState = rememberUpdatedState(ui)
    // A fresh ChatScreenContent is made on each recomposition and invoked at once with the
    // padding.
    ChatScreenContent(listState, messagesState, uiState, vm, input, onInputChange, onSend, onStop)(pad)
}
