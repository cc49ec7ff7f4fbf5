/*
 * Keeps the app's long-term memories in Room and moves them through their whole lifecycle.
 * Memories are created, edited and scheduled for spaced review, and the best matches are recalled
 * into a chat prompt through a cached BM25 index. New memories are distilled from a chat session
 * by asking the LLM for a JSON array. After each turn, onTurnComplete archives the session to a
 * Markdown file, then runs an incremental distill under a per-session mutex. Every memory write
 * ends in syncMemoryMd, which regenerates MEMORY.md as a one-way export, while exportAllJson and
 * importAllJson round-trip the whole store as one versioned JSON document.
 */
package com.elvevik.memoryloop.memory

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.elvevik.memoryloop.data.AppDatabase
import com.elvevik.memoryloop.data.AppSettings
import com.elvevik.memoryloop.data.ArchiveDao
import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.data.GraphOverrides
import com.elvevik.memoryloop.data.MemoryDao
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MemoryType
import com.elvevik.memoryloop.data.MessageDao
import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.data.SessionDao
import com.elvevik.memoryloop.data.SessionEntity
import com.elvevik.memoryloop.data.SettingsRepository
import com.elvevik.memoryloop.llm.LlmClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "MemoryLoop"
/**
 * Greedy match from the first '[' to the last ']', so an array wrapped in extra prose or fences is
 * still found; [\s\S] lets the match span newlines, which '.' would not.
 */
private val JSON_ARRAY = Regex("\\[[\\s\\S]*]")
/**
 * System prompt for the distill call only, asking the model to answer with strict JSON and no
 * explanation.
 */
private const val DISTILL_SYSTEM = "你只输出严格的 JSON，不输出任何解释性文字。"

class MemoryRepository(
    private val context: Context,
    private val db: AppDatabase,
    private val settingsRepo: SettingsRepository,
    private val llm: LlmClient,
) {
    private val memoryDao = db.memoryDao()
    /**
     * The directory is created on first access; the result of mkdirs is not checked.
     */
    val knowledgeDir: File by lazy { File(context.filesDir, "knowledge").apply { mkdirs() } }
    /**
     * Touching archiveDir also initializes knowledgeDir, since it is nested inside it.
     */
    val archiveDir: File by lazy { File(knowledgeDir, "archive").apply { mkdirs() } }
    private val archiveDao = db.archiveDao()
    private val sessionDao = db.sessionDao()
    private val messageDao = db.messageDao()

    /**
     * BM25 索引缓存。key = sum(id.hashCode*7 + updatedAt.hashCode*13) 的 64 位 rolling hash 转字符串。
     */
    @Volatile private var bm25CacheKey: String = ""
    /**
     * Read and written from suspend functions that may run on different threads; importAllJson
     * resets this and the key to force a rebuild.
     */
    @Volatile private var bm25Cache: Bm25.Index? = null

    /**
     * Folds every memory's id and updatedAt into one Long, so an insert, a delete or an edit
     * changes the key and triggers a rebuild (updateMemory stamps a new updatedAt for this
     * reason). The fold depends on list order, so the same rows in a different order also rebuild.
     * An empty list leaves h at 0, giving the key "0".
     */
    private fun bm25Index(all: List<MemoryEntity>): Bm25.Index? {
        var h = 0L
        for (m in all) h = h * 31 + m.id.hashCode() * 7 + m.updatedAt.hashCode() * 13
        val key = h.toString()
        // The cached index is reused only when the key matches exactly; otherwise the index is
        // rebuilt and both fields are replaced.
        bm25Cache?.let { if (bm25CacheKey == key) return it }
        val idx = Bm25.buildIndex(all)
        bm25Cache = idx; bm25CacheKey = key
        return idx
    }

    /**
     * The getter builds a new File each time; MEMORY.md lives directly in knowledgeDir.
     */
    val memoryMdFile: File get() = File(knowledgeDir, "MEMORY.md")
    /**
     * Fixed-width UTC timestamps sort as plain strings in time order, which dueMemories and
     * crunchList rely on when they compare reviewAt with now using <=.
     */
    private val ISO_FMT: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    fun nowIso(): String = ISO_FMT.format(Date())
    fun observeMemories(): Flow<List<MemoryEntity>> = memoryDao.observeAll()
    fun observeArchives(): Flow<List<ArchiveEntity>> = archiveDao.observeAll()

    // ── 普通记忆 CRUD ─────────────────────────────────────────────────
    suspend fun addMemory(
        content: String,
        type: String = "fact",
        keywords: String? = null,
        importance: Int = 3,
        sessionId: String? = null,
        semester: String? = null,
        course: String? = null,
    ): MemoryEntity {
        val now = nowIso()
        // Arguments are positional in the order id, sessionId, type, content, keywords,
        // importance, hits, createdAt, updatedAt, reviewAt, reviewCount, lastReviewedAt, semester,
        // course. An unknown type falls back to fact, and importance is clamped, so 9 becomes 5
        // and 0 becomes 1. Blank keywords, semester and course are stored as null, and the first
        // review is due one day after creation.
        val entry = MemoryEntity(
            UUID.randomUUID().toString(),
            sessionId,
            if (type in MemoryType.ALL) type else "fact",
            content.trim(),
            keywords?.takeIf { it.isNotBlank() },
            importance.coerceIn(1, 5),
            0,
            now,
            now,
            addDaysIso(now, SRS_INTERVALS_DAYS[0]),  // T+1d
            0,
            null,
            semester?.takeIf { it.isNotBlank() },
            course?.takeIf { it.isNotBlank() },
        )
        // Each insert regenerates MEMORY.md, so a batch of n inserts rewrites the file n times.
        memoryDao.insert(entry); syncMemoryMd()
        return entry
    }
    suspend fun updateMemory(entry: MemoryEntity) { memoryDao.update(entry.copy(updatedAt = nowIso())); syncMemoryMd() }
    suspend fun deleteMemory(id: String) { memoryDao.delete(id); syncMemoryMd() }

    // ── 间隔复习 ──────────────────────────────────────────────────────
    /**
     * SRS 间隔序列（天）。
     *
     * 每轮 review reviewCount+1，下次间隔 = SRS_INTERVALS_DAYS[min(reviewCount, size-1)]。
     */
    private val SRS_INTERVALS_DAYS = intArrayOf(1, 2, 4, 7, 15, 30, 60, 120)

    /**
     * Clamps the count so anything past the end keeps the longest gap: reviewCount 3 gives 7 days
     * and reviewCount 20 gives 120.
     */
    private fun nextInterval(reviewCount: Int): Int {
        val i = reviewCount.coerceIn(0, SRS_INTERVALS_DAYS.lastIndex)
        return SRS_INTERVALS_DAYS.getOrElse(i) { SRS_INTERVALS_DAYS.last() }
    }
    /**
     * Adds whole days in milliseconds. The Long literals keep the product in Long: 7 days is
     * 7*24*3600*1000 = 604800000 ms. If the string does not parse, the days are counted from the
     * current time instead.
     */
    private fun addDaysIso(iso: String, days: Int): String {
        val base = runCatching { ISO_FMT.parse(iso) }.getOrNull() ?: Date()
        return ISO_FMT.format(Date(base.time + days * 24L * 3600L * 1000L))
    }
    /**
     * Loads every row and filters in memory; rows with a null reviewAt are never due.
     */
    suspend fun dueMemories(nowIso: String = nowIso()): List<MemoryEntity> =
        memoryDao.listAll().filter { it.reviewAt != null && it.reviewAt <= nowIso }
    /**
     * An unknown id returns silently. The interval uses the count before it is incremented: count
     * 0 schedules +1 day and stores 1, count 1 schedules +2 days, and count 2 schedules +4 days.
     */
    suspend fun markReviewed(id: String) {
        val m = memoryDao.get(id) ?: return
        val now = nowIso()
        val next = addDaysIso(now, nextInterval(m.reviewCount))
        // The arguments are id, next reviewAt, new count, lastReviewedAt and updatedAt, matching
        // how snooze passes the same slots.
        memoryDao.updateReview(m.id, next, m.reviewCount + 1, now, now)
    }

    /**
     * Snoozing counts from the current time, not from the old reviewAt, and keeps reviewCount and
     * lastReviewedAt, so the SRS step is unchanged.
     */
    suspend fun snooze(id: String, days: Int) {
        val m = memoryDao.get(id) ?: return
        val now = nowIso()
        memoryDao.updateReview(m.id, addDaysIso(now, days), m.reviewCount, m.lastReviewedAt, now)
    }

    /**
     * Each sample is inserted at importance 4, so all of them also qualify for the crunch list.
     * Calling this twice inserts them twice, because addMemory has no duplicate check.
     */
    suspend fun seedExamples() {
        listOf(
            SeedItem(
                "范式递进（1NF→2NF→3NF）是为了逐步消除插入/更新/删除异常",
                "fact", "大二下", "数据库", "范式,函数依赖"
            ),
            SeedItem(
                "3NF = 非主属性不传递依赖于候选键；判断时先找候选键再看传递依赖",
                "experience", "大二下", "数据库", "3NF,候选键"
            ),
            SeedItem(
                "MIS 与 DSS 的核心区别是「事务处理 vs 辅助决策」",
                "fact", "大三上", "管理信息系统", "MIS,DSS"
            ),
            SeedItem(
                "相关系数 r 只衡量线性相关，相关≠因果",
                "fact", "大二下", "数据分析", "相关系数,相关性"
            )
        ).forEach { addMemory(it.content, it.type, it.keywords, 4, semester = it.semester, course = it.course) }
    }

    /** 考前突击清单规则（重要度≥4 或已到期复习的项），按重要度降序 */
    fun crunchList(list: List<MemoryEntity>): List<MemoryEntity> {
        // One timestamp is taken for the whole filter, so every item is judged against the same
        // instant.
        val now = nowIso()
        return list
            .filter { it.importance >= 4 || (it.reviewAt != null && it.reviewAt <= now) }
            .sortedWith(ReviewAtTieBreaker(ImportanceDescendingComparator()))
    }

    /** 构建考前突击清单（重要度≥4 或已到期复习的项），按重要度降序 */
    suspend fun buildCrunchList(): List<MemoryEntity> = crunchList(memoryDao.listAll())

    /** 导出为 Markdown 考前突击清单 */
    fun crunchToMd(list: List<MemoryEntity>): String = buildString {
        appendLine("# 考前突击清单（自动生成）")
        appendLine("> 生成时间: ${nowIso()} | 共 ${list.size} 条（重要度≥4 或 已到期复习）")
        appendLine()
        // Items are numbered from 1. The keyword and category sub-lines appear only when present,
        // and the category joins whichever of semester and course are non-null with " / ".
        list.forEachIndexed { i, m ->
            appendLine("${i + 1}. [${MemoryType.label(m.type)}] ${m.content}")
            if (!m.keywords.isNullOrBlank()) appendLine("   - 关键词: ${m.keywords}")
            val tag = listOfNotNull(m.semester, m.course).joinToString(" / ")
            if (tag.isNotBlank()) appendLine("   - 归类: $tag")
        }
    }

    /** 导出为 Anki 卡片（正面 content，背面 类型+关键词+归类） */
    fun crunchToAnki(list: List<MemoryEntity>): String = buildString {
        list.forEach { m ->
            val tag = listOfNotNull(m.semester, m.course).joinToString(" / ")
            // trim drops trailing spaces when keywords and tag are empty, leaving just the
            // bracketed type label as the back side.
            val back = "[${MemoryType.label(m.type)}] ${m.keywords.orEmpty()} $tag".trim()
            // One card per line with a tab between the front and back fields.
            appendLine("${m.content}\t$back")
        }
    }

    /** 一键生成导出内容 */
    suspend fun exportCrunch(format: String): String {
        val list = buildCrunchList()
        // Any format string other than "anki" falls through to Markdown.
        return if (format == "anki") crunchToAnki(list) else crunchToMd(list)
    }

    // ------ 召回注入 ------

    suspend fun buildMemoryPrompt(userMessage: String, cfg: AppSettings): Recall {
        // Returning an empty prompt lets the caller append the result unconditionally.
        if (!cfg.enabled || !cfg.autoRecall) return Recall("", emptyList())

        val index = bm25Index(memoryDao.listAll()) ?: return Recall("", emptyList())

        val hits = index.query(userMessage, cfg.recallTopK)
        if (hits.isEmpty()) return Recall("", emptyList())
        // Only recall that actually feeds the prompt increments hits, with one DAO call per hit;
        // previewRecall leaves hits alone.
        hits.forEach { memoryDao.bumpHits(it.memory.id) }
        // The block starts with two newlines so it can be appended straight after an existing
        // system prompt.
        val block = buildString {
            append("\n\n## 长期记忆（来自历史对话的自动归档，请自然地运用这些信息，无需刻意提及）\n")
            append(hits.joinToString("\n") { "- ${it.memory.content}" })
        }
        return Recall(block, hits.map { it.memory })
    }

    /** 预览召回：返回带分数的列表 */
    suspend fun previewRecall(query: String, topK: Int): List<Bm25.Scored> {
        // Ignores the enabled and autoRecall switches, so scores can be inspected even while
        // automatic recall is off.
        val all = memoryDao.listAll()
        val index = bm25Index(all) ?: return emptyList()
        return index.query(query, topK)
    }

    // =========================================================
    // === 归档 Markdown 留底 ===
    // =========================================================

    /** 安全文件名：替换非法字符，限制长度 */
    private fun safeFileName(s: String): String {
        // Each run of path-reserved characters or whitespace becomes a single underscore, then the
        // result is cut to 40 chars. For example, "Java: a/b" becomes "Java_a_b", and an empty
        // title becomes "untitled".
        val cleaned = s.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").take(40)
        return if (cleaned.isBlank()) "untitled" else cleaned
    }

    /** 把会话全部消息写到 Markdown 文件；返回写入后的 ArchiveEntity（或 null） */
    suspend fun archiveSession(sessionId: String): ArchiveEntity? {
        // No file and no row are written when the session is missing or has no messages.
        val session = sessionDao.get(sessionId) ?: return null
        val msgs = messageDao.listBySession(sessionId)
        if (msgs.isEmpty()) return null

        // The first 10 characters of an ISO timestamp are its date part.
        val createdDate = session.createdAt.take(10)
        val title = safeFileName(session.title)
        // The id prefix keeps names distinct when two sessions share a date and title.
        // Re-archiving the same session with the same title overwrites the same file.
        val fileName = "${createdDate}_${title}_${sessionId.take(8)}.md"
        val file = File(archiveDir, fileName)

        val sb = StringBuilder()
        sb.appendLine("# ${session.title}\n")
        sb.appendLine("- 会话 ID: $sessionId")
        sb.appendLine("- 模型: ${session.model}")
        sb.appendLine("- 创建时间: ${session.createdAt}")
        sb.appendLine("- 归档时间: ${nowIso()}")
        sb.appendLine("- 消息数: ${msgs.size}\n")
        sb.appendLine("---\n")
        for (m in msgs) {
            // Every role other than "user" is labelled as the assistant.
            val role = if (m.role == "user") "🧑 用户" else "🤖 助手"
            sb.appendLine("## $role (${m.createdAt})\n")
            sb.appendLine(m.content.ifBlank { "(空)" })
            sb.appendLine()
        }
        // A write failure is only logged; the row below still records this path, so readArchive
        // returns old content if a file is there, or null if none.
        runCatching { file.writeText(sb.toString()) }
            .onFailure { Log.e(TAG, "归档写文件失败", it) }

        // 保留已有的整理进度
        val existing = archiveDao.get(sessionId)
        // Carrying distilledMessageCount over keeps a re-archive from making distillSession
        // reprocess messages it already handled.
        val row = ArchiveEntity(
            sessionId,
            file.absolutePath,
            msgs.size,
            existing?.distilledMessageCount ?: 0,
            nowIso()
        )
        archiveDao.upsert(row)
        return row
    }

    /** 读取归档 Markdown 内容（无记录、文件不存在或读取失败时返回 null） */
    suspend fun readArchive(sessionId: String): String? {
        // Returns null for a missing row, a missing file or a read error, without telling them
        // apart.
        val row = archiveDao.get(sessionId) ?: return null
        val f = File(row.filePath)
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()
    }

    // =========================================================
    // === 整理 ===
    // =========================================================

    /** 每会话整理锁，防止同一会话并发触发 */
    private val distillLocks = HashMap<String, Mutex>()
    /**
     * Serializes access to the plain HashMap so two callers for the same session receive the same
     * Mutex. Entries are never removed, so the map grows by one per session distilled.
     */
    private val locksGuard = Mutex()

    private suspend fun lockFor(sessionId: String): Mutex = locksGuard.withLock {
        distillLocks.getOrPut(sessionId) { Mutex() }
    }

    /**
     * 从一个 session 的对话归档中"提炼"记忆。
     * 增量提炼：只处理自上次提炼以来的新消息；提炼后更新归档仓。
     */
    suspend fun distillSession(sessionId: String): DistillResult {
        // Settings are read before the lock, so a run uses the config current at the time of the
        // call.
        val cfg = settingsRepo.current()
        val mutex = lockFor(sessionId)
        // A second call while one is still running returns at once with the "in progress" result
        // instead of queueing behind it.
        if (mutex.isLocked) return DistillResult(0, "提炼进行中")
        mutex.withLock {
            val msgs = messageDao.listBySession(sessionId)
            val existingArchive = archiveDao.get(sessionId)
            val alreadyDistilled = existingArchive?.distilledMessageCount ?: 0
            // distilledMessageCount is used as an offset into the session's message list. With 10
            // messages and 6 already distilled, the last 4 are processed. If the count exceeds the
            // list size, drop yields an empty list and the call reports no new messages.
            val newMsgs = msgs.drop(alreadyDistilled)
            if (newMsgs.isEmpty()) return DistillResult(0, "没有新消息")

            val convText = newMsgs.joinToString("\n\n") { m ->
                val speaker = if (m.role == "user") "用户" else "助手"
                "[$speaker]: ${m.content}"
            }
            // Up to 50 existing memories, in listAll order, are shown to the model as context it
            // should not repeat.
            val existing = memoryDao.listAll().take(50)
                .joinToString("\n") { "- [${it.type}] ${it.content}" }

            val prompt = distillPrompt(existing, convText)
            val result = llm.complete(
                cfg,
                systemPrompt = DISTILL_SYSTEM,
                userPrompt = prompt,
                model = cfg.distillModel,
            )
            // Every early return from here on leaves distilledMessageCount unchanged, so the same
            // messages are sent again on the next turn.
            result.exceptionOrNull()?.let { err ->
                Log.w(TAG, "提炼调用 LLM 失败: ${err.message}")
                return DistillResult(0, "LLM 调用失败: ${err.message}")
            }
            val raw = result.getOrThrow()

            val match = JSON_ARRAY.find(raw) ?: return DistillResult(0, "输出无法解析为 JSON")
            val arr = try { JSONArray(match.value) } catch (e: Throwable) {
                return DistillResult(0, "JSON 解析失败")
            }

            var added = 0
            // Array elements that are not objects, or whose content is blank, are skipped.
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val content = obj.optString("content").trim()
                if (content.isBlank()) continue

                // Exact-duplicate check
                if (memoryDao.findByContent(content) != null) continue

                // The type is validated here as well as in addMemory. A missing importance
                // defaults to 3 before addMemory clamps it to 1–5.
                val type = obj.optString("type").let { if (it in MemoryType.ALL) it else "fact" }
                addMemory(
                    content = content,
                    type = type,
                    keywords = obj.optString("keywords").ifBlank { null },
                    importance = obj.optInt("importance", 3),
                    sessionId = sessionId,
                )
                added++
            }

            // Update the archive registry entry (distill is now complete)
            archiveDao.upsert(ArchiveEntity(
                sessionId = sessionId,
                filePath = existingArchive?.filePath ?: File(archiveDir, "${sessionId.take(8)}.md").absolutePath,
                messageCount = msgs.size,
                distilledMessageCount = msgs.size,
                updatedAt = nowIso(),
            ))

            // The upsert above advances distilledMessageCount to the full message count even when
            // nothing was added, so those messages count as done. A session never archived gets a
            // path built from its id prefix.
            if (added > 0) syncMemoryMd()
            Log.i(TAG, "会话 ${sessionId.take(8)} 提炼完成: 新增 $added 条记忆")
            return DistillResult(added)
        }
    }

    /** 把 Room 同步生成物理 MEMORY.md（纯导出，不读回）。 */
    suspend fun syncMemoryMd() {
        val all = memoryDao.listAll()
        // groupBy keeps the order in which types first appear in listAll, not the order of
        // typeNames; an unknown type uses its raw string as the heading.
        val grouped = all.groupBy { it.type }
        val typeNames = mapOf(
            "fact" to "📌 事实与背景",
            "preference" to "❤️ 偏好与习惯",
            "decision" to "🎯 决策记录",
            "experience" to "💡 经验教训",
        )
        val sb = StringBuilder()
        sb.appendLine("# 长期记忆库（自动生成，请勿手动编辑）")
        sb.appendLine()
        sb.appendLine("> 更新时间: ${nowIso()} | 共 ${all.size} 条记忆")
        sb.appendLine()
        for ((type, entries) in grouped) {
            val displayName = typeNames[type] ?: type
            sb.appendLine("## $displayName")
            sb.appendLine()
            for (m in entries) {
                // Keywords follow the content after two spaces, as inline code.
                val kw = m.keywords?.let { "  `$it`" } ?: ""
                sb.appendLine("- ${m.content}$kw")
            }
            sb.appendLine()
        }
        runCatching { memoryMdFile.writeText(sb.toString()) }
            .onFailure { Log.e(TAG, "写 MEMORY.md 失败", it) }
    }

    /**
     * Regenerates the file before reading, so the text matches the database; if the read fails,
     * the result is an empty string.
     */
    suspend fun exportMemoryMd(): String {
        syncMemoryMd()
        return runCatching { memoryMdFile.readText() }.getOrDefault("")
    }

    // ---- 闭环触发 ----

    /**
     * 每轮对话结束触发：若 enabled，自动保存归档 + 静默提炼。
     */
    suspend fun onTurnComplete(sessionId: String): DistillResult {
        val cfg = settingsRepo.current()
        if (!cfg.enabled) return DistillResult(0, "闭环已关闭")
        // Archiving runs before distilling, and a failed archive is only logged, so distilling
        // still proceeds.
        if (cfg.autoArchive) runCatching { archiveSession(sessionId) }.onFailure { Log.e(TAG, "归档失败", it) }
        if (!cfg.autoDistill) return DistillResult(0, "自动提炼已关闭")
        // Any exception becomes a DistillResult, so the caller always gets a result back instead
        // of an exception.
        return runCatching { distillSession(sessionId) }
            .getOrElse { DistillResult(0, "提炼异常: ${it.message}") }
    }

    // ---- JSON 转换 ----

    private fun memoryToJson(m: MemoryEntity): JSONObject = JSONObject().apply {
        // In org.json, put with a null value removes the key, so null fields are left out. On
        // import, optString then gives "" and takeIf turns it back into null.
        put("id", m.id); put("sessionId", m.sessionId); put("type", m.type)
        put("content", m.content); put("keywords", m.keywords)
        put("importance", m.importance); put("hits", m.hits)
        put("createdAt", m.createdAt); put("updatedAt", m.updatedAt)
        put("reviewAt", m.reviewAt); put("reviewCount", m.reviewCount)
        put("lastReviewedAt", m.lastReviewedAt)
        put("semester", m.semester); put("course", m.course)
    }

    private fun sessionToJson(s: SessionEntity): JSONObject = JSONObject().apply {
        put("id", s.id); put("title", s.title); put("model", s.model)
        put("createdAt", s.createdAt); put("updatedAt", s.updatedAt)
    }

    private fun messageToJson(m: MessageEntity): JSONObject = JSONObject().apply {
        put("id", m.id); put("sessionId", m.sessionId); put("role", m.role)
        // A null reasoning is omitted from the object in the same way.
        put("content", m.content); put("createdAt", m.createdAt); put("reasoning", m.reasoning)
    }

    private fun archiveToJson(a: ArchiveEntity): JSONObject = JSONObject().apply {
        put("sessionId", a.sessionId); put("filePath", a.filePath)
        put("messageCount", a.messageCount); put("distilledMessageCount", a.distilledMessageCount)
        put("updatedAt", a.updatedAt)
    }

    // 整库导出 JSON, 失败时记录日志并返回空字符串.
    suspend fun exportAllJson(): String {
        // Any failure returns an empty string; importAllJson treats that as "no backup" and
        // continues.
        return try {
            val mems = memoryDao.listAll()
            val sess = sessionDao.listAll()
            val msgs = messageDao.listAll()
            val arcs = archiveDao.listAll()
            val cfg = settingsRepo.current()
            // first() takes the current overrides from the flow without keeping a collection open.
            val gs = settingsRepo.graphOverrides.first()
            val root = JSONObject().apply {
                put("app", "memoryloop")
                // importAllJson accepts only version 1 and only the app marker "memoryloop".
                put("version", 1)
                put("exportedAt", nowIso())
                put("memories", JSONArray().apply { mems.forEach { put(memoryToJson(it)) } })
                put("sessions", JSONArray().apply { sess.forEach { put(sessionToJson(it)) } })
                put("messages", JSONArray().apply { msgs.forEach { put(messageToJson(it)) } })
                put("archives", JSONArray().apply { arcs.forEach { put(archiveToJson(it)) } })
                put("graphManual", JSONArray().apply { gs.manual.forEach { put(it) } })
                put("graphRemoved", JSONArray().apply { gs.removed.forEach { put(it) } })
                // The keys here are the same ones importAllJson reads back into AppSettings.
                put("settings", JSONObject().apply {
                    put("baseUrl", cfg.baseUrl); put("apiKey", cfg.apiKey)
                    put("model", cfg.model); put("distillModel", cfg.distillModel)
                    put("systemPrompt", cfg.systemPrompt); put("enabled", cfg.enabled)
                    put("autoArchive", cfg.autoArchive); put("autoDistill", cfg.autoDistill)
                    put("autoRecall", cfg.autoRecall); put("recallTopK", cfg.recallTopK)
                    put("fontScale", cfg.fontScale); put("reminderEnabled", cfg.reminderEnabled)
                })
            }
            root.toString(2)
        } catch (ex: Throwable) {
            Log.e(TAG, "导出失败", ex)
            ""
        }
    }

    // ---------- import / restore ----------

    /** 从 exportAllJson 的备份还原：恢复记忆、会话、消息、归档、设置、图谱覆盖。先整体清表再导入。 */
    suspend fun importAllJson(json: String): String = runCatching {
        // Malformed JSON throws here and is turned into the failure message at the bottom. The
        // early returns below leave importAllJson directly with their message.
        val root = JSONObject(json)
        if (root.optString("app") != "memoryloop") return "格式不正确（缺少 app 标识）"
        if (root.optInt("version", 0) != 1) return "不支持的版本 ${root.optInt("version", 0)}"
        val mems = root.optJSONArray("memories") ?: JSONArray()
        val sess = root.optJSONArray("sessions") ?: JSONArray()
        val msgs = root.optJSONArray("messages") ?: JSONArray()
        val arcs = root.optJSONArray("archives") ?: JSONArray()

        // 导入前自动备份当前状态
        val backupFile = File(knowledgeDir, "backup_before_import_${System.currentTimeMillis()}.json")
        // The current state is snapshotted before anything is deleted, in a file named with the
        // millisecond clock. If the export comes back blank, no backup is written but the import
        // goes on.
        val oldJson = exportAllJson()
        if (oldJson.isNotBlank()) backupFile.writeText(oldJson)

        // Deletes and inserts commit together. If any entry throws, for example a session without
        // "id" makes getString fail, the whole transaction rolls back and the old rows remain.
        db.withTransaction {
            memoryDao.deleteAll()
            sessionDao.deleteAll()
            messageDao.deleteAll()
            archiveDao.deleteAll()
            // 依次导入：会话 -> 消息 -> 记忆 -> 归档
            for (i in 0 until sess.length()) {
                val o = sess.getJSONObject(i)
                sessionDao.upsert(
                    SessionEntity(o.getString("id"), o.optString("title"), o.optString("model"),
                        o.optString("createdAt"), o.optString("updatedAt"))
                )
            }
            for (i in 0 until msgs.length()) {
                val o = msgs.getJSONObject(i)
                // A message without an "id" gets 0 from optLong.
                messageDao.insert(
                    MessageEntity(o.optLong("id"), o.getString("sessionId"), o.optString("role"),
                        o.optString("content"), o.optString("createdAt"),
                        o.optString("reasoning").takeIf { it.isNotBlank() })
                )
            }
            for (i in 0 until mems.length()) {
                val o = mems.getJSONObject(i)
                // Same positional order as in addMemory. The type is taken as stored, without the
                // MemoryType check, and blank optional strings become null.
                memoryDao.insert(
                    MemoryEntity(o.getString("id"), o.optString("sessionId").takeIf { it.isNotBlank() },
                        o.optString("type", "fact"), o.optString("content"),
                        o.optString("keywords").takeIf { it.isNotBlank() }, o.optInt("importance", 3),
                        o.optInt("hits", 0), o.optString("createdAt"), o.optString("updatedAt"),
                        o.optString("reviewAt").takeIf { it.isNotBlank() }, o.optInt("reviewCount", 0),
                        o.optString("lastReviewedAt").takeIf { it.isNotBlank() },
                        o.optString("semester").takeIf { it.isNotBlank() },
                        o.optString("course").takeIf { it.isNotBlank() })
                )
            }
            for (i in 0 until arcs.length()) {
                val o = arcs.getJSONObject(i)
                archiveDao.upsert(
                    ArchiveEntity(o.getString("sessionId"), o.optString("filePath"),
                        o.optInt("messageCount", 0), o.optInt("distilledMessageCount", 0),
                        o.optString("updatedAt"))
                )
            }
        }
        // 恢复图谱手动边 / 已删边覆盖
        val mArr = root.optJSONArray("graphManual")
        // A missing array gives an empty set, so the overrides are replaced with empty ones; the
        // !! is only reached when the length is above zero.
        val manual = (0 until (mArr?.length() ?: 0)).map { mArr!!.getString(it) }.toSet()
        val rArr = root.optJSONArray("graphRemoved")
        val removed = (0 until (rArr?.length() ?: 0)).map { rArr!!.getString(it) }.toSet()
        // Graph overrides and settings are written after the transaction commits and are not
        // rolled back with it.
        settingsRepo.importGraphOverrides(GraphOverrides(manual, removed))
        // 恢复设置（备份里缺少的字段用固定默认值兜底）
        val s = root.optJSONObject("settings")
        // Without a settings object, the current settings are left untouched.
        if (s != null) {
            settingsRepo.importSettings(
                AppSettings(
                    baseUrl = s.optString("baseUrl", SettingsRepository.DEFAULT_BASE_URL),
                    apiKey = s.optString("apiKey", SettingsRepository.DEFAULT_API_KEY),
                    model = s.optString("model", SettingsRepository.DEFAULT_MODEL),
                    distillModel = s.optString("distillModel", SettingsRepository.DEFAULT_MODEL),
                    systemPrompt = s.optString("systemPrompt", SettingsRepository.DEFAULT_SYSTEM_PROMPT),
                    enabled = s.optBoolean("enabled", true),
                    autoArchive = s.optBoolean("autoArchive", true),
                    autoDistill = s.optBoolean("autoDistill", true),
                    autoRecall = s.optBoolean("autoRecall", true),
                    recallTopK = s.optInt("recallTopK", 8),
                    fontScale = s.optDouble("fontScale", 1.0).toFloat(),
                    reminderEnabled = s.optBoolean("reminderEnabled", true),
                )
            )
        }
        syncMemoryMd()
        // An empty key with a null index makes the next bm25Index call rebuild from the restored
        // rows.
        bm25CacheKey = ""; bm25Cache = null
        "已恢复：记忆 ${mems.length()} 条、会话 ${sess.length()} 个、消息 ${msgs.length()} 条、归档 ${arcs.length()} 条"
    }.getOrElse {
        Log.e(TAG, "导入失败", it)
        "导入失败：${it.message}"
    }

    companion object {

        /** 构造记忆提炼提示词：从对话中提取值得长期记住的信息，要求输出 JSON 数组 */
        private fun distillPrompt(existing: String, convText: String): String = (
            "\n你是一个记忆提炼引擎。请从下面这段对话中提取值得长期记住的信息，输出 JSON 数组。\n\n" +
                "要求：\n" +
                "1. 只提取有跨会话价值的信息：用户的事实/背景、偏好/习惯、做出的决策、解决问题的经验教训。\n" +
                "2. 忽略寒暄、一次性的临时信息、与用户无关的通用知识。\n" +
                "3. 每条记忆独立完整，不依赖上下文即可理解（用第三人称\"用户\"指代）。\n" +
                "4. 若对话没有值得记忆的内容，输出空数组 []。\n" +
                "5. 不要与已有记忆重复。\n\n" +
                "已有记忆（勿重复提取）：\n" +
                "${existing.ifBlank { "（暂无）" }}" +
                "\n\n对话内容：\n" + convText +
                "\n\n输出格式（严格 JSON，不要任何其他文字）：\n" +
                "[{\"type\":\"fact|preference|decision|experience\",\"content\":\"记忆内容\",\"keywords\":\"关键词1,关键词2\",\"importance\":1-5}]\n"
            ).trim()
    }

    /**
     * skipped carries the reason when nothing was processed; a completed run leaves it null, even
     * when added is 0.
     */
    data class DistillResult(val added: Int, val skipped: String? = null)

    /**
     * An empty prompt with an empty list means nothing was recalled.
     */
    data class Recall(val prompt: String, val memories: List<MemoryEntity>)

    /**
     * Field order is content, type, semester, course, keywords, which differs from addMemory, so
     * seedExamples passes semester and course by name.
     */
    private data class SeedItem(
        val content: String, val type: String, val semester: String, val course: String, val keywords: String
    )
}
