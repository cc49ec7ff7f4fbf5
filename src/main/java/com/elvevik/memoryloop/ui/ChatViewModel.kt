/*
 * Drives a chat screen. It tracks the selected session and exposes the sessions, messages, memory
 * count and title as state flows that follow that selection. Each send runs as one coroutine job
 * with these steps: store the user message, recall memories into the system prompt, stream the
 * model reply into the UI state, save the assistant message, then have the memory repository
 * archive the turn. Selecting or starting a session cancels the running send job and resets the UI
 * state.
 */
package com.elvevik.memoryloop.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvevik.memoryloop.MemoryLoopApp
import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.data.SessionEntity
import com.elvevik.memoryloop.llm.ChatMessage
import com.elvevik.memoryloop.llm.StreamEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The application object must be a MemoryLoopApp, or this cast throws during construction.
     */
    private val container = app as MemoryLoopApp
    private val db = container.database
    private val settingsRepo = container.settingsRepo
    private val memoryRepo = container.memoryRepo
    private val llm = container.llmClient

    private val _currentSessionId = MutableStateFlow<String?>(null)
    val currentSessionId = _currentSessionId.asStateFlow()

    private val _ui = MutableStateFlow(ChatUiState())
    val ui = _ui.asStateFlow()

    val sessions = db.sessionDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * flatMapLatest drops the previous session's message query whenever the selected id changes,
     * and a null id yields an empty list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val messages: StateFlow<List<MessageEntity>> = currentSessionId
        .flatMapLatest { id -> if (id == null) flowOf(emptyList()) else db.messageDao().observeBySession(id) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val memoryCount = db.memoryDao().observeCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * This must stay below currentSessionId and db, because combineTitle reads them during
     * construction. The title falls back to the default when the selected id is missing from the
     * session list.
     */
    val currentTitle: StateFlow<String> = combineTitle()

    private var sendJob: Job? = null

    init {
        viewModelScope.launch {
            val list = db.sessionDao().observeAll().first()
            // The first session is chosen only if nothing was selected while the query ran, so an
            // earlier user choice is kept.
            if (_currentSessionId.value == null) _currentSessionId.value = list.firstOrNull()?.id
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun combineTitle(): StateFlow<String> = currentSessionId.flatMapLatest { id ->
        if (id == null) flowOf("新对话")
        else db.sessionDao().observeAll().map { list -> list.firstOrNull { it.id == id }?.title ?: "新对话" }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "新对话")

    fun selectSession(id: String?) {
        // Returning early on the same id keeps a running send alive and its streamed text on
        // screen.
        if (_currentSessionId.value == id) return
        sendJob?.cancel()
        _currentSessionId.value = id
        _ui.value = ChatUiState()
    }

    fun newSession() {
        sendJob?.cancel()
        _currentSessionId.value = null
        _ui.value = ChatUiState()
    }

    /**
     * Messages are deleted first, then the archive file and its row, then the session. A failed
     * file delete is only logged, and the rows are still removed. A running send job is not
     * cancelled here.
     */
    fun deleteSession(id: String) = viewModelScope.launch {
        db.messageDao().deleteBySession(id)
        val archive = db.archiveDao().get(id)
        if (archive != null) {
            runCatching { File(archive.filePath).delete() }
                .onFailure { Log.e("ChatVM", "删除归档文件失败: ${archive.filePath}", it) }
        }
        db.archiveDao().delete(id)
        db.sessionDao().delete(id)
        if (_currentSessionId.value == id) {
            _currentSessionId.value = null
            _ui.value = ChatUiState()
        }
    }

    fun dismissError() { _ui.value = _ui.value.copy(error = null) }

    fun stopStreaming() {
        // Cancelling stops the collect below, so no assistant message is saved and no archiving
        // runs for that turn.
        sendJob?.cancel()
        _ui.value = _ui.value.copy(streaming = false)
    }

    /** 发送一条消息：流式生成 → 输出区显示 → 完成后归档并提炼记忆 */
    fun send(text: String) {
        val content = text.trim()
        // Blank input and any send while a reply is streaming are ignored. Only the trimmed text
        // is stored.
        if (content.isEmpty() || _ui.value.streaming) return

        sendJob = viewModelScope.launch {
            val cfg = settingsRepo.current()
            val now = nowIso()

            var sessionId = _currentSessionId.value
            if (sessionId == null) {
                sessionId = UUID.randomUUID().toString()
                // For example, a 50-character first message gives a title made of its first 20
                // characters.
                val title = content.take(20).ifBlank { "新对话" }
                db.sessionDao().upsert(SessionEntity(sessionId, title, cfg.model, now, now))
                _currentSessionId.value = sessionId
            }

            // 写入用户消息
            db.messageDao().insert(
                MessageEntity(sessionId = sessionId, role = "user", content = content, createdAt = now))

            // 召回记忆，构造请求
            val recall = memoryRepo.buildMemoryPrompt(content, cfg)
            _ui.value = ChatUiState(streaming = true, injected = recall.memories, loopStatus = null)

            // History is read after the insert, so it already ends with the new user message.
            val history = db.messageDao().listBySession(sessionId).map { ChatMessage(it.role, it.content) }
            val request = buildList<ChatMessage> {
                add(ChatMessage("system", cfg.systemPrompt + recall.prompt))
                addAll(history)
            }

            val sb = StringBuilder()
            val reasoning = StringBuilder()
            var streamError: String? = null
            llm.streamChat(cfg, request).collect { ev ->
                when (ev) {
                    is StreamEvent.Text -> {
                        sb.append(ev.delta)
                        // Each delta republishes the whole accumulated text, not just the new
                        // piece.
                        _ui.value = _ui.value.copy(streamText = sb.toString())
                    }
                    is StreamEvent.Reasoning -> {
                        reasoning.append(ev.delta)
                        _ui.value = _ui.value.copy(streamReasoning = reasoning.toString())
                    }
                    is StreamEvent.Failed -> streamError = ev.message
                    StreamEvent.Done -> {}
                }
            }

            val reasoningText = reasoning.toString()
            // If the model produced only reasoning, that reasoning is saved as the content. The
            // reasoning field then stays null, because the condition below requires non-blank
            // text.
            val full = sb.toString().ifBlank { reasoningText }
            // The turn ends unsaved only when nothing at all was produced. A partial reply with an
            // error is saved, and the error is still shown.
            if (streamError != null && full.isBlank()) {
                _ui.value = _ui.value.copy(streaming = false, streamText = "", streamReasoning = "", error = streamError)
                return@launch
            }

            // 写入助手回复；仅在有正文时单独保存思考过程
            db.messageDao().insert(MessageEntity(
                sessionId = sessionId, role = "assistant", content = full,
                createdAt = nowIso(), reasoning = reasoningText.takeIf { it.isNotBlank() && sb.isNotBlank() }))

            db.sessionDao().touch(sessionId, nowIso())
            // The error is kept after a partial reply, so it shows alongside the archiving status.
            _ui.value = _ui.value.copy(streaming = false, streamText = "", streamReasoning = "", loopStatus = "归档中…", error = streamError)

            // 归档并提炼记忆
            val result = memoryRepo.onTurnComplete(sessionId)
            // A positive added count wins over a skip reason. For example, added 2 with a skip
            // reason shows the count of two new memories.
            _ui.value = _ui.value.copy(loopStatus = when {
                result.added > 0 -> "已归档 · 新提炼 ${result.added} 条记忆"
                result.skipped != null -> "已归档 · ${result.skipped}"
                else -> "已归档 · 无新记忆"
            })
        }
    }

    // UTC + 毫秒的 ISO 时间戳
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
