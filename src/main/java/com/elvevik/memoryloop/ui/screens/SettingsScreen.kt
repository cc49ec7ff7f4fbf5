/*
 * Compose settings screen that shows stored settings from `SettingsViewModel` and writes every
 * change back through the view model's setters. The five text fields edit local draft state:
 * `vm.current()` fills the drafts once, and each keystroke updates both the draft and the view
 * model. Switches, the slider and the font chips are drawn straight from the collected `cfg`, so
 * they move only when the stored settings flow emits again. Three nullable state holders each open
 * one dialog when non-null: an export preview, a shared message box and an import confirmation. A
 * confirmed import resets `loaded`, which refills the drafts from the newly stored settings.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elvevik.memoryloop.data.FontSizeLevel
import com.elvevik.memoryloop.ui.SettingsViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: SettingsViewModel = viewModel()) {
    // Switches, slider and font selector read from this, so they always show the stored value; the
    // text fields show their drafts instead, so typing is not overwritten when the store sends a
    // value back.
    val cfg by vm.settings.collectAsState()
    // True while a connection test is running; it disables the test button and changes its label.
    val testing by vm.testing.collectAsState()
    // Null until a test reports; when non-null, the text is shown beside the test button.
    val testResult by vm.testResult.collectAsState()
    // 本地草稿：首次加载（及导入后）从 settings 填充
    var baseUrl by remember { mutableStateOf("") }
    var apiKey by remember { mutableStateOf("") }
    var model by remember { mutableStateOf("") }
    var distillModel by remember { mutableStateOf("") }
    var systemPrompt by remember { mutableStateOf("") }
    // Only changes how the key field is displayed; nothing is stored.
    var showKey by remember { mutableStateOf(false) }
    // The `LaunchedEffect` below is keyed on this flag, so every change reruns it, but only a
    // change to false refills the drafts.
    var loaded by remember { mutableStateOf(false) }

    // 首次进入（及导入后）从存储读一次填充本地草稿，之后不再覆盖用户编辑
    LaunchedEffect(loaded) {
        // Reads the store itself, not `cfg`: the first `cfg` is the view model's fallback, not the
        // stored settings. Keystrokes don't rerun this; only resetting `loaded` (after an import)
        // refills the draft.
        if (!loaded) {
            // Values come from the view model's `current()` call, and each one replaces the
            // matching draft field in full.
            val s = vm.current()
            baseUrl = s.baseUrl
            apiKey = s.apiKey
            model = s.model
            distillModel = s.distillModel
            systemPrompt = s.systemPrompt
            // Flipping the key to true starts the effect once more; the `!loaded` guard makes that
            // second run do nothing.
            loaded = true
        }
    }

    // Set by the export callback; the close button and outside dismissal both reset it to null,
    // which removes the dialog.
    var exported by remember { mutableStateOf<Pair<String, String>?>(null) }  // (path, MEMORY.md 内容)
    // Shared message slot: export-all errors and success, an empty clipboard and import results
    // all show here in one dialog.
    var exportAllResult by remember { mutableStateOf<String?>(null) }
    // Holds the clipboard text between pressing import and confirming it; `importAll` runs only
    // from the dialog's confirm button.
    var importPending by remember { mutableStateOf<String?>(null) }  // 待导入 JSON 文本
    val clipboard = LocalClipboardManager.current

    Scaffold(
        topBar = { TopAppBar(title = { Text("设置") }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The warning card is always the first item on the screen.
            SecurityWarning()
            Spacer(Modifier.height(16.dp))

            // ── 显示：全局字体大小（跨屏同步生效，图谱文字也跟手） ──
            SectionTitle("显示")
            // `FontSizeLevel.of` maps the stored scale back to a level for highlighting, and a
            // pick writes that level's `scale`. The highlighted chip follows `cfg`, so it changes
            // only after the store emits the new scale.
            FontSizeSelector(
                current = FontSizeLevel.of(cfg.fontScale),
                onPick = { vm.setFontScale(it.scale) },
            )

            Spacer(Modifier.height(20.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))

            SectionTitle("模型接入")
            // Each keystroke updates the draft first so the field redraws at once, then passes the
            // same text to the view model.
            OutlinedTextField(
                value = baseUrl,
                onValueChange = { baseUrl = it; vm.setBaseUrl(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Base URL") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // The password transformation hides only the displayed text; `vm.setApiKey` still
            // receives the plain string.
            OutlinedTextField(
                value = apiKey,
                onValueChange = { apiKey = it; vm.setApiKey(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("API Key") },
                trailingIcon = {
                    TextButton(onClick = { showKey = !showKey }) { Text(if (showKey) "隐藏" else "显示") }
                },
                singleLine = true,
                visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = model,
                onValueChange = { model = it; vm.setModel(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("对话模型") },
                supportingText = { Text("对话使用的模型名") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = distillModel,
                onValueChange = { distillModel = it; vm.setDistillModel(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("提炼模型") },
                supportingText = { Text("用于提炼记忆的模型名") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Not single-line and with `minLines = 2`, so the prompt can hold line breaks.
            OutlinedTextField(
                value = systemPrompt,
                onValueChange = { systemPrompt = it; vm.setSystemPrompt(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("系统提示词") },
                minLines = 2,
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while `testing` is true, so a second test cannot start until the
                // running one ends.
                Button(onClick = { vm.testConnection() }, enabled = !testing) {
                    Text(if (testing) "测试中…" else "测试连接")
                }
                Spacer(Modifier.width(12.dp))
                // `weight(1f)` gives the result text the rest of the row, so a long message wraps
                // instead of pushing past the edge.
                testResult?.let {
                    Text(it, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                }
            }

            Spacer(Modifier.height(20.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))

            SectionTitle("记忆闭环")
            // Each switch is controlled by `cfg`; a toggle calls the setter, and the switch moves
            // when the updated settings come back.
            SwitchRow("启用闭环", "总开关，关掉后既不归档也不注入", cfg.enabled) { vm.setEnabled(it) }
            SwitchRow("自动归档", "每轮对话结束导出 Markdown 存档", cfg.autoArchive) { vm.setAutoArchive(it) }
            SwitchRow("自动提炼", "用 LLM 把新增对话提成结构化记忆", cfg.autoDistill) { vm.setAutoDistill(it) }
            SwitchRow("自动召回", "发消息前 BM25 检索并注入 system prompt", cfg.autoRecall) { vm.setAutoRecall(it) }
            SwitchRow(
                "复习提醒",
                "每天上午 8:30 系统通知提醒到期待复习的记忆",
                cfg.reminderEnabled,
            ) { vm.setReminderEnabled(it) }
            Spacer(Modifier.height(8.dp))
            // The label reads the stored value, so it updates along with the slider.
            Text("单次注入记忆上限：${cfg.recallTopK} 条", style = MaterialTheme.typography.bodyMedium)
            // A range of 1 to 20 with `steps = 18` gives 18 inner stops plus the two ends, 20
            // positions one apart. The slider snaps to whole numbers, so `toInt()` drops nothing;
            // for example, 7f becomes 7.
            Slider(
                value = cfg.recallTopK.toFloat(),
                onValueChange = { vm.setRecallTopK(it.toInt()) },
                valueRange = 1f..20f,
                steps = 18,
            )

            Spacer(Modifier.height(20.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))

            SectionTitle("数据")
            // The callback gives (path, MEMORY.md text), and a non-null `exported` opens the preview dialog.
            OutlinedButton(onClick = { vm.exportMemoryMd { path, text -> exported = path to text } }) { Text("导出") }
            Spacer(Modifier.height(8.dp))
            // `exportAll` takes two callbacks. The first puts its string straight into the message
            // dialog. The second receives the path and the JSON, copies the JSON to the clipboard
            // and then reports the path.
            OutlinedButton(onClick = {
                vm.exportAll({ exportAllResult = it }) { path, json ->
                    clipboard.setText(AnnotatedString(json))
                    exportAllResult = "已导出到：$path\n并已复制到剪贴板"
                }
            }) {
                Text("导出全部")
            }
            Spacer(Modifier.height(8.dp))
            // Null or blank clipboard text shows a message instead of the confirmation dialog; the
            // text is not parsed here.
            OutlinedButton(onClick = {
                val text = clipboard.getText()?.text
                if (text.isNullOrBlank()) exportAllResult = "剪贴板里没有内容" else importPending = text
            }) { Text("导入") }

            Spacer(Modifier.height(24.dp))
            Text(
                "记忆闭环 v1.0 · 由 Node 版 memory-loop-agent 移植\nBM25 纯端上检索，无向量库、无模型下载",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    // 导出结果：文件路径 + 内容预览
    exported?.let { (path, text) ->
        AlertDialog(
            onDismissRequest = { exported = null },
            confirmButton = { TextButton(onClick = { exported = null }) { Text("关闭") } },
            title = { Text("导出完成") },
            text = {
                Column {
                    // The file path is shown in monospace above the content preview.
                    Text(
                        path,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        fontFamily = FontFamily.Monospace,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The content is capped at 380dp and scrolls on its own, so long Markdown
                    // cannot push the close button off the dialog; blank content shows a
                    // placeholder.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 380.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        Text(
                            text.ifBlank { "（空）" },
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            },
        )
    }

    // The message dialog closes by clearing the slot, whether by its button or by dismissal.
    exportAllResult?.let { msg ->
        AlertDialog(
            onDismissRequest = { exportAllResult = null },
            confirmButton = { TextButton(onClick = { exportAllResult = null }) { Text("好") } },
            title = { Text("数据") },
            text = { Text(msg, style = MaterialTheme.typography.bodySmall) },
        )
    }

    // Confirming clears `importPending` first, so the dialog closes before the import runs. The
    // callback shows the result and sets `loaded = false`, which makes the effect refill the
    // drafts. The preview shows only the first 120 characters of the clipboard text.
    importPending?.let { json ->
        AlertDialog(
            onDismissRequest = { importPending = null },
            confirmButton = {
                TextButton(onClick = {
                    importPending = null
                    vm.importAll(json) { exportAllResult = it; loaded = false }
                }) { Text("覆盖导入") }
            },
            dismissButton = { TextButton(onClick = { importPending = null }) { Text("取消") } },
            title = { Text("从剪贴板导入？") },
            text = {
                Text(
                    "导入会清空当前所有记忆/会话/消息/归档/图边设置，并从备份恢复。\n" +
                    "导入前会自动把当前数据备份到 App 目录（backup_before_import_*.json），误操作可找回。\n\n" +
                    "剪贴板内容开头：" + json.take(120) + "…",
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )
    }
}

// ── 字体大小档位选择 ──
@Composable
private fun FontSizeSelector(current: FontSizeLevel, onPick: (FontSizeLevel) -> Unit) {
    // Chips come from `FontSizeLevel.values()`, and a chip is selected when it equals `current`.
    // The preview below uses theme typography styles rather than fixed sizes.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("文字大小", style = MaterialTheme.typography.bodyMedium)
        Text(
            "立即作用于全部页面，包括知识图谱里的节点文字",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(10.dp))
        // 用 FilterChip 列出所有档位，当前档高亮
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips follow the enum's declaration order, and `weight(1f)` gives each chip an equal
            // share of the row.
            FontSizeLevel.values().forEach { lv ->
                FilterChip(
                    selected = lv == current,
                    onClick = { onPick(lv) },
                    label = { Text(lv.label) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // 示例文字预览
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A 32dp circle with a centered Row puts the letter in the middle of the
                    // circle.
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(32.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) { Text("A", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleSmall) }
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "示例节点",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "正文预览 · 跨屏同步生效",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Primary color plus an 8dp bottom padding separate each section heading from the controls
    // below it.
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The text column takes `weight(1f)`, so the switch always sits at the right edge. The row
    // holds no state of its own, and `onChange` is passed straight to the Switch.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun SecurityWarning() {
    // Static notice only: nothing here checks the entered Base URL.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(
                "⚠ Base URL 必须走 HTTPS",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                "API Key 会传给所填地址，仅限可信服务端；应用已强制拒绝明文 HTTP（除 localhost）。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
