/*
 * Renders the memory page. It collects the view model's flows and keeps local flags for which
 * sub-view and which dialog is open, then picks one pane from those flags. The top-bar title and
 * the body check the same flags in the same order: review first, then the crunch list, then
 * archives, else the filtered main list. That shared order keeps the title count in step with the
 * pane on screen. The create, edit, delete, export, archive and onboarding dialogs are drawn after
 * the Scaffold. Each one shows only while its own state calls for it, and closing it clears that
 * state. The panes call back into the view model for every action.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MemoryType
import com.elvevik.memoryloop.ui.MemoryViewModel
import com.elvevik.memoryloop.ui.components.MarkdownText

/**
 * 记忆页：列表/搜索/筛选，外加复习、突击清单、归档三个子视图，以及新增/编辑/删除/首用引导对话框。
 * 路由 memory?focus=&edit={id}&create={0|1}：edit 打开该条的编辑框，create=1 打开新增框。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemoryScreen(
    navController: NavHostController,
    vm: MemoryViewModel = viewModel(),
    focus: String = "",
    editId: String = "",
    create: Boolean = false,
) {
    // These stay as State objects rather than delegated values because they are handed to
    // LazyColumnContent, which reads .value itself. The delegated values below are read directly
    // in this function.
    val memories = vm.memories.collectAsState()
    val due = vm.dueMemories.collectAsState()
    val crunchList = vm.crunchList.collectAsState()
    val query = vm.query.collectAsState()
    val typeFilter = vm.typeFilter.collectAsState()
    val courseFilter = vm.courseFilter.collectAsState()
    val archives by vm.archives.collectAsState()
    val reviewing by vm.reviewing.collectAsState()
    val crunchText by vm.crunchText.collectAsState()
    val archiveContent by vm.archiveContent.collectAsState()
    val onboarded by vm.onboarded.collectAsState()

    // showCrunch is a MutableState holder, not a delegate, because the holder itself goes to
    // LazyColumnContent. showArchives is only changed in this function, so a delegated var is
    // enough.
    val showCrunch = remember { mutableStateOf(false) }
    var showArchives by remember { mutableStateOf(false) }
    // Both are shared holders passed to LazyColumnContent. A non-null value opens the edit dialog
    // or the delete confirmation for that entity.
    val editing = remember { mutableStateOf<MemoryEntity?>(null) }
    val deleteTarget = remember { mutableStateOf<MemoryEntity?>(null) }
    // Keyed on create, so a new route value resets the flag. Arriving with create=1 opens the add
    // dialog, and closing it sets creating to false without touching the route argument.
    var creating by remember(create) { mutableStateOf(create) }
    // Keyed on editId, so a different id from the route starts unhandled again. With the same id
    // the flag stays true, and later list emissions do not reopen the dialog.
    var editHandled by remember(editId) { mutableStateOf(false) }
    // 点了引导按钮就先收起，不等 DataStore 写完
    var onboardingChosen by remember { mutableStateOf(false) }
    // Read during composition because a CompositionLocal cannot be read inside the copy button's
    // click lambda.
    val clipboard = LocalClipboardManager.current

    // 从图谱跳来编辑：等记忆列表加载出这条再打开编辑框，只打开一次
    LaunchedEffect(editId, memories.value) {
        // Example: editId "abc" while the list is still empty finds nothing, so editHandled stays
        // false. When a list containing abc arrives, the effect reruns on the new memories key,
        // opens the dialog and sets the flag.
        if (editId.isNotEmpty() && !editHandled) {
            memories.value.find { it.id == editId }?.let { editing.value = it; editHandled = true }
        }
    }

    // Course chips are recomputed only when the memory list changes, not when the query or a
    // filter changes.
    val courses = remember(memories.value) { vm.allCourses(memories.value) }
    // filtered 只在调用时读筛选条件，所以把它们都作为 key，任一变化就重算
    val list = remember(memories.value, query.value, typeFilter.value, courseFilter.value) {
        vm.filtered(memories.value)
    }
    // main is true only when no sub-view is active. It decides both the top-bar actions and
    // whether the back arrow can appear.
    val main = !reviewing && !showCrunch.value && !showArchives

    Scaffold(topBar = {
        TopAppBar(
            title = {
                Text(
                    when {
                        // This order must match the body's when below. If reviewing and a sub-view
                        // flag were both true, the title and the pane would still agree, because
                        // review wins in both.
                        reviewing -> "复习 · ${due.value.size}"
                        showCrunch.value -> "突击清单 · ${crunchList.value.size}"
                        // The main-list title counts every memory, not the filtered list.
                        showArchives -> "归档 · ${archives.size}"
                        else -> "记忆 · ${memories.value.size}"
                    }
                )
            },
            navigationIcon = {
                if (!reviewing && !main) {
                    // The arrow appears only in the crunch or archive view. Clearing both flags
                    // returns to the main list whichever one was set. Review mode has no arrow; it
                    // is left through the end button in ReviewPane.
                    IconButton(onClick = { showCrunch.value = false; showArchives = false }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            },
            actions = {
                if (main) {
                    // Add and archive actions exist only on the main list, so a sub-view flag is
                    // set only from the main list.
                    IconButton(onClick = { creating = true }) {
                        Icon(Icons.Filled.Add, contentDescription = "新增记忆")
                    }
                    TextButton(onClick = { showArchives = true }) { Text("归档") }
                }
            }
        )
    }) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        when {
            // Every pane receives the Scaffold padding through modifier, so content starts below
            // the top bar.
            reviewing -> ReviewPane(due.value, vm, modifier)
            showCrunch.value -> CrunchPane(crunchList.value, vm, modifier)
            // archives is passed as a plain list because it was collected with a delegate above.
            showArchives -> ArchivePane(archives, vm, modifier)
            else -> LazyColumn(
                modifier = modifier,
                content = LazyColumnContent(
                    courses, list, due, vm, crunchList, showCrunch, navController,
                    memories, query, typeFilter, courseFilter, editing, deleteTarget,
                )
            )
        }
    }

    // A null initial puts the dialog in add mode, with type fact and importance 3 as defaults.
    if (creating) {
        MemoryEditDialog(null, onDismiss = { creating = false }) { content, type, keywords, importance, semester, course ->
            // 空内容由 AddMemoryAction 丢弃
            vm.add(content, type, keywords, importance, semester, course)
            creating = false
        }
    }
    editing.value?.let { m ->
        key(m.id) {
            // Unlike the add path, this path normalises values here. Content is trimmed, and blank
            // keywords, semester or course become null, so clearing a field removes it. Example:
            // course "  " with a blank semester saves both as null, and MemoryLines then shows no
            // tag.
            MemoryEditDialog(m, onDismiss = { editing.value = null }) { content, type, keywords, importance, semester, course ->
                vm.update(
                    m.copy(
                        content = content.trim(),
                        type = type,
                        keywords = keywords.takeIf { it.isNotBlank() },
                        importance = importance,
                        semester = semester.takeIf { it.isNotBlank() },
                        course = course.takeIf { it.isNotBlank() },
                    )
                )
                editing.value = null
            }
        }
    }

    // Shows at most the first 80 characters of the content. Confirming deletes by id and closes
    // the dialog in the same click.
    deleteTarget.value?.let { m ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(onClick = { vm.delete(m.id); deleteTarget.value = null }) {
                    Text("确认删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
            title = { Text("删除记忆") },
            text = { Text("确定删除这条记忆吗？删除后无法恢复。\n\n" + m.content.take(80)) }
        )
    }

    // 突击清单导出结果：可选中复制，也可一键复制
    crunchText?.let { (format, text) ->
        AlertDialog(
            onDismissRequest = { vm.clearCrunch() },
            confirmButton = {
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(text))
                    vm.notify("已复制到剪贴板")
                }) { Text("复制") }
            },
            dismissButton = { TextButton(onClick = { vm.clearCrunch() }) { Text("关闭") } },
            title = { Text(if (format == "anki") "Anki 导出" else "Markdown 导出") },
            text = {
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    // The selection container lets part of the text be copied by hand, while the
                    // copy button copies all of it. Copying does not close the dialog; only Close
                    // or dismissal calls clearCrunch. Any format other than "anki" gets the
                    // Markdown title.
                    SelectionContainer {
                        Text(
                            text.ifBlank { "（空）" },
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        )
    }

    // archiveContent pairs a title with Markdown text. Both dismissal and the Close button call
    // closeArchive.
    archiveContent?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { vm.closeArchive() },
            confirmButton = { TextButton(onClick = { vm.closeArchive() }) { Text("关闭") } },
            title = { Text(title) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // Height is capped at 420dp with its own scroll state, so a long archive
                    // scrolls inside the dialog.
                    MarkdownText(text)
                }
            }
        )
    }

    // onboarded 为 null 表示还没读到设置，不弹，免得已引导用户看到一闪
    if (onboarded == false && !onboardingChosen) {
        // onDismissRequest is empty, so tapping outside or pressing back does not close it; one of
        // the two buttons must be chosen. Each button passes to finishOnboarding whether sample
        // memories should be imported.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { onboardingChosen = true; vm.finishOnboarding(true) }) { Text("导入示例记忆") }
            },
            dismissButton = {
                TextButton(onClick = { onboardingChosen = true; vm.finishOnboarding(false) }) { Text("跳过") }
            },
            title = { Text("欢迎使用记忆闭环") },
            text = {
                Text("对话会自动归档、提炼成长期记忆，下次提问时按相关度召回注入。\n先导入几条示例记忆看看效果？")
            }
        )
    }
}

/** 复习模式：到期记忆逐条过 */
@Composable
private fun ReviewPane(due: List<MemoryEntity>, vm: MemoryViewModel, modifier: Modifier) {
    // Only the head of the due list is shown, so moving to the next card relies on markReviewed or
    // snooze changing that list.
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val m = due.firstOrNull()
        // An empty list shows the finished message. The end button below is drawn in both
        // branches, so review can always be left.
        if (m == null) {
            Text("到期的记忆都复习完了", style = MaterialTheme.typography.titleMedium)
        } else {
            // The count includes the card currently on screen.
            Text(
                "还剩 ${due.size} 条",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Column(Modifier.padding(16.dp)) { MemoryLines(m) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { vm.markReviewed(m.id) }) { Text("已复习") }
                OutlinedButton(onClick = { vm.snooze(m.id) }) { Text("推迟一天") }
            }
        }
        TextButton(onClick = { vm.stopReview() }) { Text("结束复习") }
    }
}

/** 突击清单：重要度≥4 或已到期，重要的在前 */
@Composable
private fun CrunchPane(list: List<MemoryEntity>, vm: MemoryViewModel, modifier: Modifier) {
    // The export buttons stay visible even with an empty list. The result dialog in MemoryScreen
    // is driven by vm.crunchText, whose format is compared against "anki".
    Column(modifier) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.exportCrunch("md") }) { Text("导出 Markdown") }
            OutlinedButton(onClick = { vm.exportCrunch("anki") }) { Text("导出 Anki") }
        }
        // The empty message sits above an empty LazyColumn rather than replacing it.
        if (list.isEmpty()) {
            Text(
                "暂无需要突击的记忆",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        LazyColumn {
            // Items are keyed by memory id, so each card keeps its identity when the list changes
            // order.
            items(list, key = { it.id }) { m ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Column(Modifier.padding(12.dp)) { MemoryLines(m) }
                }
            }
        }
    }
}

/** 归档列表：每段会话一行，可查看 Markdown 或手动提炼 */
@Composable
private fun ArchivePane(archives: List<ArchiveEntity>, vm: MemoryViewModel, modifier: Modifier) {
    // With no archives the pane is only a message, and the early return skips the list.
    if (archives.isEmpty()) {
        Text(
            "还没有归档。对话每轮结束会自动归档为 Markdown。",
            modifier = modifier.padding(32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        return
    }
    LazyColumn(modifier) {
        items(archives, key = ArchiveSessionIdSelector) { a ->
            var title by remember(a.sessionId) { mutableStateOf(a.sessionId.take(8)) }
            // The effect restarts only when the session id changes, so the lookup runs once per
            // row identity, not on every recomposition.
            LaunchedEffect(a.sessionId) { vm.sessionTitle(a.sessionId) { title = it } }
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(title, style = MaterialTheme.typography.titleSmall)
                        // take(10) keeps the first ten characters, which is the date part of an
                        // ISO-8601 timestamp.
                        Text(
                            "${a.messageCount} 条消息 · 已提炼 ${a.distilledMessageCount} 条 · ${a.updatedAt.take(10)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // Both handlers are built per row from the view model and this archive.
                    TextButton(onClick = OpenArchiveAction(vm, a)) { Text("查看") }
                    TextButton(onClick = DistillArchiveAction(vm, a)) { Text("提炼") }
                }
            }
        }
    }
}

/** 新增/编辑共用的对话框；initial 为 null 即新增 */
@Composable
private fun MemoryEditDialog(
    initial: MemoryEntity?,
    onDismiss: () -> Unit,
    onSave: (content: String, type: String, keywords: String, importance: Int, semester: String, course: String) -> Unit,
) {
    // These fields are remembered without keys, so they are filled from initial only on first
    // composition.
    var content by remember { mutableStateOf(initial?.content ?: "") }
    var type by remember { mutableStateOf(initial?.type ?: "fact") }
    var keywords by remember { mutableStateOf(initial?.keywords ?: "") }
    var importance by remember { mutableStateOf(initial?.importance ?: 3) }
    var semester by remember { mutableStateOf(initial?.semester ?: "") }
    var course by remember { mutableStateOf(initial?.course ?: "") }
    // Save passes the raw strings through; trimming and turning blanks into null are left to the
    // caller. The dialog never closes itself; onSave and onDismiss must clear the state that shows
    // it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(content, type, keywords, importance, semester, course) }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(if (initial == null) "新增记忆" else "编辑记忆") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("内容") },
                    minLines = 2
                )
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // One chip per entry in MemoryType.ALL. Tapping one replaces type, so at most
                    // one chip is selected.
                    MemoryType.ALL.forEach { t ->
                        FilterChip(selected = type == t, onClick = { type = t }, label = { Text(MemoryType.label(t)) })
                    }
                }
                OutlinedTextField(
                    value = keywords,
                    onValueChange = { keywords = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("关键词（逗号分隔）") },
                    singleLine = true
                )
                Text("重要度", style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // These chips keep importance within 1..5. A stored value outside that range
                    // shows no selected chip until one is tapped.
                    for (lv in 1..5) {
                        FilterChip(selected = importance == lv, onClick = { importance = lv }, label = { Text("$lv") })
                    }
                }
                OutlinedTextField(
                    value = semester,
                    onValueChange = { semester = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("学期") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = course,
                    onValueChange = { course = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("课程") },
                    singleLine = true
                )
            }
        }
    )
}
