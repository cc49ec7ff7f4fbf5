package com.elvevik.memoryloop.memory

import android.util.Log
import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.data.MemoryDao
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.data.SessionEntity
import com.elvevik.memoryloop.data.SettingsRepository
import org.json.JSONObject

class MemoryRepository(
    private val settingsRepo: SettingsRepository,
    private val memoryDao: MemoryDao,
) {
    /** 把 Room 同步生成物理 MEMORY.md（纯导出，不读回）。 */
    suspend fun syncMemoryMd() {
        val all = memoryDao.listAll()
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
        // groupBy keeps the order in which types first appear in listAll, so sections follow row
        // order, not the order of typeNames.
        for ((type, entries) in grouped) {
            // A type with no entry here uses its raw string as the heading.
            val displayName = typeNames[type] ?: type
            sb.appendLine("## $displayName")
            sb.appendLine()
            for (m in entries) {
                val kw = m.keywords?.let { "  `$it`" } ?: ""
                sb.appendLine("- ${m.content}$kw")
            }
            sb.appendLine()
        }
        // A failed write is only logged. Callers are not told, and an older file may remain.
        runCatching { getMemoryMdFile().writeText(sb.toString()) }
            .onFailure { Log.e(TAG, "写 MEMORY.md 失败", it) }
    }

    suspend fun exportMemoryMd(): String {
        syncMemoryMd()
        // Returns "" when the file cannot be read, for example when the sync above failed and no
        // file exists.
        return runCatching { getMemoryMdFile().readText() }.getOrDefault("")
    }

    // ---- 闭环触发 ----

    /**
     * 每轮对话结束触发：若 enabled，自动保存归档 + 静默提炼。
     */
    suspend fun onTurnComplete(sessionId: String): DistillResult {
        val cfg = settingsRepo.current()
        if (!cfg.enabled) return DistillResult(0, "闭环已关闭")
        // An archive failure is logged and does not stop distillation.
        if (cfg.autoArchive) runCatching { archiveSession(sessionId) }.onFailure { Log.e(TAG, "归档失败", it) }
        if (!cfg.autoDistill) return DistillResult(0, "自动提炼已关闭")
        // Any exception from distillation becomes a zero-count result carrying its message, so
        // this method never throws from distillSession.
        return runCatching { distillSession(sessionId) }
            .getOrElse { DistillResult(0, "提炼异常: ${it.message}") }
    }

    // ---- 工具方法 ----

    private val TAG = "MemoryLoop"

    // ---- JSON 转换 ----

    private fun memoryToJson(m: MemoryEntity): JSONObject = JSONObject().apply {
        put("id", m.id); put("sessionId", m.sessionId); put("type", m.type)
        // JSONObject.put with a null value drops the key, so null keywords leave no "keywords"
        // field.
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
        put("content", m.content); put("createdAt", m.createdAt); put("reasoning", m.reasoning)
    }

    private fun archiveToJson(a: ArchiveEntity): JSONObject = JSONObject().apply {
        put("sessionId", a.sessionId); put("filePath", a.filePath)
        put("messageCount", a.messageCount); put("distilledMessageCount", a.distilledMessageCount)
        put("updatedAt", a.updatedAt)
    }

}
