package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.data.SessionEntity
import com.elvevik.memoryloop.ui.ChatUiState
import com.elvevik.memoryloop.ui.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 侧边栏：新对话 + 会话列表（点选切换，逐条删除） */
@Composable
internal fun ChatDrawerContent(
    currentSessionId: String?,
    vm: ChatViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    sessions: List<SessionEntity>,
) {
    Text("会话", modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
    NavigationDrawerItem(
        label = { Text("新对话") },
        icon = { Icon(Icons.Filled.Add, contentDescription = null) },
        selected = false,
        onClick = {
            vm.newSession()
            scope.launch { drawerState.close() }
        },
        modifier = Modifier.padding(horizontal = 12.dp)
    )
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    LazyColumn {
        items(sessions, key = { it.id }) { s ->
            NavigationDrawerItem(
                label = { Text(s.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                // 当前会话高亮
                selected = s.id == currentSessionId,
                onClick = {
                    vm.selectSession(s.id)
                    scope.launch { drawerState.close() }
                },
                badge = {
                    IconButton(onClick = { vm.deleteSession(s.id) }) {
                        Icon(Icons.Filled.Delete, contentDescription = "删除会话")
                    }
                },
                modifier = Modifier.padding(horizontal = 12.dp)
            )
        }
    }
}

/** 顶栏：会话标题 + 记忆条数，左侧按钮打开侧边栏 */
@Composable
internal fun ChatTopBar(
    currentTitle: String,
    memoryCount: Int,
    scope: CoroutineScope,
    drawerState: DrawerState,
    vm: ChatViewModel,
) {
    TopAppBar(
        title = { Text(currentTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                Icon(Icons.Filled.Menu, contentDescription = "会话列表")
            }
        },
        actions = {
            Text(
                "记忆 $memoryCount",
                modifier = Modifier.padding(end = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
        }
    )
}

/** 消息列表：已存消息逐条成气泡；流式输出中再追加一个实时气泡作为最后一项 */
internal fun messageListContent(
    messages: State<List<MessageEntity>>,
    ui: State<ChatUiState>,
): LazyListScope.() -> Unit = {
    items(messages.value) { m -> MessageBubble(m) }
    if (ui.value.streaming) {
        item { StreamingBubble(ui.value.streamText, ui.value.streamReasoning) }
    }
}

/** 出错条：错误信息 + 关闭 */
@Composable
internal fun ErrorContent(err: String, vm: ChatViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            err,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall
        )
        TextButton(onClick = { vm.dismissError() }) { Text("关闭") }
    }
}

@Composable
internal fun InputPlaceholder() {
    Text("输入消息…")
}

@Composable
internal fun StopButtonLabel() {
    Text("停止")
}

@Composable
internal fun SendButtonIcon() {
    Icon(Icons.Filled.Send, contentDescription = "发送", tint = MaterialTheme.colorScheme.onPrimary)
}
