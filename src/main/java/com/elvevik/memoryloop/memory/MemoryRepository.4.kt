package com.elvevik.memoryloop.memory

import android.util.Log
import com.elvevik.memoryloop.data.ArchiveDao
import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.data.MemoryDao
import com.elvevik.memoryloop.data.MemoryType
import com.elvevik.memoryloop.data.MessageDao
import com.elvevik.memoryloop.data.SettingsRepository
import com.elvevik.memoryloop.llm.LlmClient
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.io.File

// This file shows one section of the MemoryRepository class: the routine that distills
// a chat session into stored memories and refreshes its archive. The other sections
// of the class are not shown here. Members used below but declared elsewhere:
//   val archiveDir: File
//   fun nowIso(): String
//   suspend fun addMemory(content: String, type: String, keywords: String?, importance: Int, sessionId: String?, sourceId: String? = null, note: String? = null)
//   private suspend fun lockFor(sessionId: String): Mutex
//   suspend fun syncMemoryMd()
//   companion object (JSON_ARRAY, distillPrompt)
//   class DistillResult(count: Int, message: String? = null)
class MemoryRepository(
    private val memoryDao: MemoryDao,
    private val archiveDao: ArchiveDao,
    private val messageDao: MessageDao,
    private val llm: LlmClient,
    private val settingsRepo: SettingsRepository,
) {
    /**
     * 从一个 session 的对话归档中"提炼"记忆。
     * 增量提炼：只处理自上次提炼以来的新消息；提炼后更新归档仓。
     */
    suspend fun distillSession(sessionId: String): DistillResult {
        val cfg = settingsRepo.current()
        val mutex = lockFor(sessionId)
        // A second call for the same session returns at once instead of waiting behind the distill
        // already running.
        if (mutex.isLocked) return DistillResult(0, "提炼进行中")
        mutex.withLock {
            val msgs = messageDao.listBySession(sessionId)
            val existingArchive = archiveDao.get(sessionId)
            val alreadyDistilled = existingArchive?.distilledMessageCount ?: 0
            // Messages are skipped by count, so this relies on listBySession keeping a stable,
            // append-only order; e.g. 10 messages with 6 distilled sends only the last 4.
            val newMsgs = msgs.drop(alreadyDistilled)
            if (newMsgs.isEmpty()) return DistillResult(0, "没有新消息")

            val convText = newMsgs.joinToString("\n\n") { m ->
                val speaker = if (m.role == "user") "用户" else "助手"
                "[$speaker]: ${m.content}"
            }
            // At most 50 existing memories go into the prompt, keeping its size bounded.
            val existing = memoryDao.listAll().take(50)
                .joinToString("\n") { "- [${it.type}] ${it.content}" }

            val prompt = distillPrompt(existing, convText)
            val result = llm.complete(
                cfg,
                systemPrompt = "你只输出严格的 JSON，不输出任何解释性文字。",
                userPrompt = prompt,
                model = cfg.distillModel,
            )
            // Every early return from here on happens before the archive upsert, so the distilled
            // count is not advanced and these messages are offered again next time.
            result.exceptionOrNull()?.let { err ->
                Log.w("MemoryLoop", "提炼调用 LLM 失败: ${err.message}")
                return DistillResult(0, "LLM 调用失败: ${err.message}")
            }
            val raw = result.getOrThrow()

            // Only the array matched in the reply is parsed, so any text around it is ignored.
            val match = JSON_ARRAY.find(raw) ?: return DistillResult(0, "输出无法解析为 JSON")
            val arr = try { JSONArray(match.value) } catch (e: Throwable) {
                return DistillResult(0, "JSON 解析失败")
            }

            var added = 0
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val content = obj.optString("content").trim()
                if (content.isBlank()) continue

                // Exact-duplicate check
                if (memoryDao.findByContent(content) != null) continue

                // Unknown or missing types fall back to "fact"; a missing importance defaults to
                // 3.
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
                lastDistilledAt = nowIso(),
            ))

            // The markdown copy is rewritten only when memories were added, though the archive
            // count above advances even when none were.
            if (added > 0) syncMemoryMd()
            Log.i("MemoryLoop", "会话 ${sessionId.take(8)} 提炼完成: 新增 $added 条记忆")
            return DistillResult(added)
        }
    }
}
