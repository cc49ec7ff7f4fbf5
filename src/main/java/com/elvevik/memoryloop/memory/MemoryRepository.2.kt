package com.elvevik.memoryloop.memory

import com.elvevik.memoryloop.data.AppSettings
import com.elvevik.memoryloop.data.MemoryDao
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MemoryType

// Members used here but declared elsewhere in this class:
//   private fun bm25Index(all: List<MemoryEntity>): Bm25.Index?
//   fun nowIso(): String
//   suspend fun addMemory(content, type, keywords, importance, source, semester, course)
//   private fun addDaysIso(iso: String, days: Int): String
//   class Recall
//   private class SeedItem
class MemoryRepository(private val memoryDao: MemoryDao) {

    suspend fun snooze(id: String, days: Int) {
        val m = memoryDao.get(id) ?: return
        val now = nowIso()
        // Only the due date moves, to now plus days. reviewCount and lastReviewedAt are passed
        // back unchanged. An unknown id is silently ignored.
        memoryDao.updateReview(m.id, addDaysIso(now, days), m.reviewCount, m.lastReviewedAt, now)
    }

    suspend fun seedExamples() {
        // Every seed gets importance 4, so each one lands in the crunch list.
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

    /** 构建考前突击清单（重要度≥4 或已到期复习的项），按重要度降序 */
    suspend fun buildCrunchList(): List<MemoryEntity> {
        val now = nowIso()
        // Timestamps are compared as strings, so this relies on nowIso and reviewAt sharing one
        // ISO format. Items with no reviewAt qualify only by importance. Among equal importance, a
        // null reviewAt sorts before any date.
        return memoryDao.listAll()
            .filter { it.importance >= 4 || (it.reviewAt != null && it.reviewAt <= now) }
            .sortedWith(compareByDescending<MemoryEntity> { it.importance }.thenBy { it.reviewAt })
    }

    /** 导出为 Markdown 考前突击清单 */
    fun crunchToMd(list: List<MemoryEntity>): String = buildString {
        appendLine("# 考前突击清单（自动生成）")
        appendLine("> 生成时间: ${nowIso()} | 共 ${list.size} 条（重要度≥4 或 已到期复习）")
        appendLine()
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
            // trim drops the trailing space left when keywords and tag are empty. The tab
            // separates front from back.
            val back = "[${MemoryType.label(m.type)}] ${m.keywords.orEmpty()} $tag".trim()
            appendLine("${m.content}\t$back")
        }
    }

    /** 一键生成导出内容 */
    suspend fun exportCrunch(format: String): String {
        val list = buildCrunchList()
        // Any format other than "anki" falls back to Markdown.
        return if (format == "anki") crunchToAnki(list) else crunchToMd(list)
    }

    // ------ 召回注入 ------

    suspend fun buildMemoryPrompt(userMessage: String, cfg: AppSettings): Recall {
        if (!cfg.enabled || !cfg.autoRecall) return Recall("", emptyList())

        val index = bm25Index(memoryDao.listAll()) ?: return Recall("", emptyList())

        val hits = index.query(userMessage, cfg.recallTopK)
        if (hits.isEmpty()) return Recall("", emptyList())
        // Hit counts rise only for memories actually injected, and never when the query matches
        // nothing.
        hits.forEach { memoryDao.bumpHits(it.memory.id) }
        val block = buildString {
            // The leading blank lines separate this block from whatever text precedes it.
            append("\n\n## 长期记忆（来自历史对话的自动归档，请自然地运用这些信息，无需刻意提及）\n")
            append(hits.joinToString("\n") { "- ${it.memory.content}" })
        }
        return Recall(block, hits.map { it.memory })
    }

}
