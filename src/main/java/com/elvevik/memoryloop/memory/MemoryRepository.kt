package com.elvevik.memoryloop.memory

import android.content.Context
import com.elvevik.memoryloop.data.AppDatabase
import com.elvevik.memoryloop.data.ArchiveDao
import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.data.MemoryDao
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MemoryType
import com.elvevik.memoryloop.data.MessageDao
import com.elvevik.memoryloop.data.SessionDao
import com.elvevik.memoryloop.data.SettingsRepository
import com.elvevik.memoryloop.llm.LlmClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex

private const val TAG = "MemoryLoop"
private val JSON_ARRAY = Regex("\\[[\\s\\S]*]")
private const val DISTILL_SYSTEM = "你只输出严格的 JSON，不输出任何解释性文字。"

class MemoryRepository(
    private val context: Context,
    private val db: AppDatabase,
    private val settingsRepo: SettingsRepository,
    private val llm: LlmClient,
) {
    private val memoryDao = db.memoryDao()
    val knowledgeDir: File by lazy { File(context.filesDir, "knowledge").apply { mkdirs() } }
    val archiveDir: File by lazy { File(knowledgeDir, "archive").apply { mkdirs() } }
    private val archiveDao = db.archiveDao()
    private val sessionDao = db.sessionDao()
    private val messageDao = db.messageDao()
    private val distillLocks = HashMap<String, Mutex>()
    private val locksGuard = Mutex()

    /**
     * BM25 索引缓存。key = sum(id.hashCode*7 + updatedAt.hashCode*13) 的 64 位 rolling hash 转字符串。
     */
    @Volatile private var bm25CacheKey: String = ""
    @Volatile private var bm25Cache: Bm25.Index? = null

    private fun bm25Index(all: List<MemoryEntity>): Bm25.Index {
        var h = 0L
        // Order-sensitive key: changing any id, any updatedAt or the list order yields a new key
        // and a rebuild. The Int products wrap before widening to Long.
        for (m in all) h = h * 31 + m.id.hashCode() * 7 + m.updatedAt.hashCode() * 13
        val key = h.toString()
        bm25Cache?.let { if (bm25CacheKey == key) return it }
        val idx = Bm25.buildIndex(all)
        bm25Cache = idx; bm25CacheKey = key
        return idx
    }

    val memoryMdFile: File get() = File(knowledgeDir, "MEMORY.md")
    /**
     * The fixed-width UTC pattern makes these strings sort in time order, which the string
     * comparison in dueMemories relies on.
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
        // MEMORY.md is regenerated after every insert, update and delete.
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

    private fun nextInterval(reviewCount: Int): Int {
        // Counts past the table reuse the last entry, 120 days; negative counts use the first.
        val i = reviewCount.coerceIn(0, SRS_INTERVALS_DAYS.lastIndex)
        return SRS_INTERVALS_DAYS.getOrElse(i) { SRS_INTERVALS_DAYS.last() }
    }
    private fun addDaysIso(iso: String, days: Int): String {
        // An unparseable timestamp counts from the current time instead.
        val base = runCatching { ISO_FMT.parse(iso) }.getOrNull() ?: Date()
        // The 24L makes the product Long; 120 days is 10,368,000,000 ms, beyond Int range.
        return ISO_FMT.format(Date(base.time + days * 24L * 3600L * 1000L))
    }
    suspend fun dueMemories(nowIso: String = nowIso()): List<MemoryEntity> =
        memoryDao.listAll().filter { it.reviewAt != null && it.reviewAt <= nowIso }
    suspend fun markReviewed(id: String) {
        val m = memoryDao.get(id) ?: return
        val now = nowIso()
        // The interval uses the count before the increment, measured from now rather than from the
        // old reviewAt. Count 0 gives 1 day, count 3 gives 7, and count 10 gives 120.
        val next = addDaysIso(now, nextInterval(m.reviewCount))
        memoryDao.updateReview(m.id, next, m.reviewCount + 1, now, now)
    }

}
