package com.elvevik.memoryloop.memory

import android.util.Log
import com.elvevik.memoryloop.data.ArchiveDao
import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.data.MemoryDao
import com.elvevik.memoryloop.data.MessageDao
import com.elvevik.memoryloop.data.SessionDao
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MemoryRepository(
    private val memoryDao: MemoryDao,
    private val archiveDao: ArchiveDao,
    private val sessionDao: SessionDao,
    private val messageDao: MessageDao,
) {

    /** 预览召回：返回带分数的列表 */
    suspend fun previewRecall(query: String, topK: Int): List<Bm25.Scored> {
        val all = memoryDao.listAll()
        val index = bm25Index(all) ?: return emptyList()
        return index.query(query, topK)
    }

    // =========================================================
    // === 归档 Markdown 留底 ===
    // =========================================================

    /** 安全文件名：替换非法字符，限制长度 */
    private fun safeFileName(s: String): String {
        // Each run of illegal characters or whitespace becomes one underscore, e.g. "a / b" gives
        // "a_b".
        val cleaned = s.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").take(40)
        return if (cleaned.isBlank()) "untitled" else cleaned
    }

    /** 把会话全部消息写到 Markdown 文件；返回写入后的 ArchiveEntity（或 null） */
    suspend fun archiveSession(sessionId: String): ArchiveEntity? {
        val session = sessionDao.get(sessionId) ?: return null
        val msgs = messageDao.listBySession(sessionId)
        // Sessions without messages get neither a file nor a row.
        if (msgs.isEmpty()) return null

        val createdDate = session.createdAt.take(10)
        val title = safeFileName(session.title)
        // Same date, title and session prefix give the same name, so re-archiving overwrites the
        // earlier file.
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
            val role = if (m.role == "user") "🧑 用户" else "🤖 助手"
            sb.appendLine("## $role (${m.createdAt})\n")
            sb.appendLine(m.content.ifBlank { "(空)" })
            sb.appendLine()
        }
        // A failed write is only logged; the row is still saved, so readArchive may later return
        // null for it.
        runCatching { file.writeText(sb.toString()) }
            .onFailure { Log.e("MemoryLoop", "归档写文件失败", it) }

        // 保留已有的整理进度
        val existing = archiveDao.get(sessionId)
        // Message count is refreshed, while the distilled count carries over from any earlier row,
        // or starts at 0.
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
    private val locksGuard = Mutex()

    /**
     * The HashMap is only read or changed under locksGuard, so concurrent callers always get the
     * same Mutex for one session.
     */
    private suspend fun lockFor(sessionId: String): Mutex = locksGuard.withLock {
        distillLocks.getOrPut(sessionId) { Mutex() }
    }

}
