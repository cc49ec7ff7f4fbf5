/*
 * Backs the settings screen: it exposes the stored settings as a StateFlow and sends each edit to
 * the settings repository in viewModelScope. It also runs a connection test and the memory export
 * and import. All services come from the application object, so the app must run as MemoryLoopApp.
 * During a connection test, testing blocks overlapping runs, and testResult holds the message to
 * show until clearTestResult resets it. Review reminders are rescheduled after any change that can
 * flip the reminder switch.
 */
package com.elvevik.memoryloop.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvevik.memoryloop.MemoryLoopApp
import com.elvevik.memoryloop.data.AppSettings
import com.elvevik.memoryloop.data.SettingsRepository
import com.elvevik.memoryloop.llm.ChatMessage
import com.elvevik.memoryloop.llm.StreamEvent
import com.elvevik.memoryloop.reminder.ReviewReminder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException if the Application is not a MemoryLoopApp.
     */
    private val container = app as MemoryLoopApp
    private val repo = container.settingsRepo
    private val llm = container.llmClient
    val memoryRepo = container.memoryRepo

    /** 初值粗兜底防空值。 */
    val settings: StateFlow<AppSettings> = repo.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AppSettings(
            SettingsRepository.DEFAULT_BASE_URL,
            SettingsRepository.DEFAULT_API_KEY,
            SettingsRepository.DEFAULT_MODEL,
            SettingsRepository.DEFAULT_MODEL,
            SettingsRepository.DEFAULT_SYSTEM_PROMPT,
            true, true, true, true, 8, 1.0f
        ))

    // 连接测试：发一句极短消息，把结果（成功+模型回复 / 失败+原因）显示给用户，
    // 别让他瞎等。
    private val _testResult = MutableStateFlow<String?>(null)
    val testResult: StateFlow<String?> = _testResult.asStateFlow()
    /**
     * testConnection sets this true before collecting the stream and false after it finishes, and
     * it returns early while the flag is true.
     */
    private val _testing = MutableStateFlow(false)
    val testing: StateFlow<Boolean> = _testing.asStateFlow()

    /**
     * Setting null means the screen has no test result to show.
     */
    fun clearTestResult() { _testResult.value = null }

    /** 直接读一次存储里的设置（settings 的初值只是兜底，不是已存的值）。 */
    suspend fun current(): AppSettings = repo.current()

    /**
     * Each setter launches a write and returns its Job; the settings flow shows the new value only
     * once the repository emits it.
     */
    fun setBaseUrl(v: String) = viewModelScope.launch { repo.setBaseUrl(v) }
    fun setApiKey(v: String) = viewModelScope.launch { repo.setApiKey(v) }
    fun setModel(v: String) = viewModelScope.launch { repo.setModel(v) }
    fun setDistillModel(v: String) = viewModelScope.launch { repo.setDistillModel(v) }
    fun setSystemPrompt(v: String) = viewModelScope.launch { repo.setSystemPrompt(v) }
    fun setEnabled(v: Boolean) = viewModelScope.launch { repo.setEnabled(v) }
    fun setAutoArchive(v: Boolean) = viewModelScope.launch { repo.setAutoArchive(v) }
    fun setAutoDistill(v: Boolean) = viewModelScope.launch { repo.setAutoDistill(v) }
    fun setAutoRecall(v: Boolean) = viewModelScope.launch { repo.setAutoRecall(v) }
    fun setRecallTopK(v: Int) = viewModelScope.launch { repo.setRecallTopK(v) }
    fun setFontScale(v: Float) = viewModelScope.launch { repo.setFontScale(v) }
    fun setReminderEnabled(v: Boolean) = viewModelScope.launch {
        repo.setReminderEnabled(v)
        // 开关变了立即重排提醒
        ReviewReminder.schedule(getApplication())
    }

    /** 测试连接 */
    fun testConnection() = viewModelScope.launch {
        if (_testing.value) return@launch
        _testing.value = true
        // The old result is cleared so it does not stay on screen during a new run.
        _testResult.value = null
        // 每次点都重读一次当前配置，保证用的是点击时的最新值。
        val cfg = repo.current()
        // Text deltas are joined here; each Failed event overwrites err, so the last failure
        // message wins, and other event types are ignored.
        val sb = StringBuilder()
        var err: String? = null
        llm.streamChat(
            cfg, listOf(ChatMessage("user", "只回复两个字：连通"))
        ).collect { ev ->
            when (ev) {
                is StreamEvent.Text -> sb.append(ev.delta)
                is StreamEvent.Failed -> err = ev.message
                else -> {}
            }
        }
        _testing.value = false
        // An error wins even if text arrived first; a reply like "  连通\n" is trimmed and cut to at
        // most 40 characters.
        _testResult.value = when {
            err != null -> "❌ 失败：$err"
            sb.isNotBlank() -> "✅ 连通，模型回了：${sb.toString().trim().take(40)}"
            // 走到这里 = 有响应但正文为空。给出可操作的建议。
            else -> "⚠️ 有响应但正文为空。该模型可能走思考模式，换成 deepseek-chat 试试"
        }
    }

    /**
     * onReady receives the memory file's absolute path together with the exported text, and it
     * runs inside viewModelScope.
     */
    fun exportMemoryMd(onReady: (path: String, content: String) -> Unit) = viewModelScope.launch {
        val text = memoryRepo.exportMemoryMd()
        onReady(memoryRepo.memoryMdFile.absolutePath, text)
    }

    /** 导出全部为 JSON 文件（App 目录），路径和内容交给 onResult；失败文本交给 onFail */
    fun exportAll(onFail: (String) -> Unit, onResult: (path: String, json: String) -> Unit) = viewModelScope.launch {
        val json = memoryRepo.exportAllJson()
        // The millisecond timestamp gives each export its own file name in knowledgeDir.
        val file = File(memoryRepo.knowledgeDir, "memoryloop_export_${System.currentTimeMillis()}.json")
        // A blank export or a failed write counts as failure, and onResult is not called.
        if (json.isBlank() || runCatching { file.writeText(json) }.isFailure) onFail("导出失败（无数据或写入异常）")
        else onResult(file.absolutePath, json)
    }

    /** 从 JSON 导入，结果文本交给 onResult */
    fun importAll(json: String, onResult: (String) -> Unit) = viewModelScope.launch {
        // The repository's result text is passed on unchanged, and reminders are rescheduled only
        // after the import returns.
        onResult(memoryRepo.importAllJson(json))
        // 导入会改写提醒开关，按新值重排
        ReviewReminder.schedule(getApplication())
    }
}
