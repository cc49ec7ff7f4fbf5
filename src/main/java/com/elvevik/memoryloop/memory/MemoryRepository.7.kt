package com.elvevik.memoryloop.memory

import android.util.Log
import androidx.room.withTransaction
import com.elvevik.memoryloop.data.AppDatabase
import com.elvevik.memoryloop.data.AppSettings
import com.elvevik.memoryloop.data.ArchiveDao
import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.data.GraphOverrides
import com.elvevik.memoryloop.data.MemoryDao
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MessageDao
import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.data.SessionDao
import com.elvevik.memoryloop.data.SessionEntity
import com.elvevik.memoryloop.data.SettingsRepository
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class MemoryRepository(
    private val db: AppDatabase,
    private val memoryDao: MemoryDao,
    private val sessionDao: SessionDao,
    private val messageDao: MessageDao,
    private val archiveDao: ArchiveDao,
    private val settingsRepo: SettingsRepository
) {
    @Volatile private var bm25Cache: Bm25.Index? = null
    @Volatile private var bm25CacheKey: String? = null

    // ---------- import / restore ----------

    /** 从 exportAllJson 的备份还原：恢复记忆、会话、消息、归档、设置、图谱覆盖。先整体清表再导入。 */
    suspend fun importAllJson(json: String): String = runCatching {
        val root = JSONObject(json)
        // These returns leave importAllJson from inside runCatching before anything is deleted.
        if (root.optString("app") != "memoryloop") return "格式不正确（缺少 app 标识）"
        if (root.optInt("version", 0) != 1) return "不支持的版本 ${root.optInt("version", 0)}"
        // A missing array counts as empty, so that table is still cleared and ends up empty.
        val mems = root.optJSONArray("memories") ?: JSONArray()
        val sess = root.optJSONArray("sessions") ?: JSONArray()
        val msgs = root.optJSONArray("messages") ?: JSONArray()
        val arcs = root.optJSONArray("archives") ?: JSONArray()

        // 导入前自动备份当前状态
        val backupFile = File(knowledgeDir, "backup_before_import_${System.currentTimeMillis()}.json")
        // The current state is written out before the import is validated or run, so a backup file
        // stays even when the import fails. Nothing is written when the export is blank.
        val oldJson = exportAllJson()
        if (oldJson.isNotBlank()) backupFile.writeText(oldJson)

        // The deletes and inserts share one transaction, so a malformed entry (for example a
        // missing "id") rolls back the deletes too and the existing tables stay as they were.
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
                messageDao.insert(
                    MessageEntity(o.optLong("id"), o.getString("sessionId"), o.optString("role"),
                        o.optString("content"), o.optString("createdAt"),
                        o.optString("reasoning").takeIf { it.isNotBlank() })
                )
            }
            for (i in 0 until mems.length()) {
                val o = mems.getJSONObject(i)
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
        // When the array is absent the range is empty, so the !! is only reached with a non-null
        // array.
        val manual = (0 until (mArr?.length() ?: 0)).map { mArr!!.getString(it) }.toSet()
        val rArr = root.optJSONArray("graphRemoved")
        val removed = (0 until (rArr?.length() ?: 0)).map { rArr!!.getString(it) }.toSet()
        // This runs after the transaction. A backup without these arrays replaces the overrides
        // with empty sets.
        settingsRepo.importGraphOverrides(GraphOverrides(manual, removed))
        // 恢复设置（备份里缺少的字段用固定默认值兜底）
        val s = root.optJSONObject("settings")
        // With no "settings" object the current settings stay unchanged. Only missing fields fall
        // back to defaults.
        if (s != null) {
            settingsRepo.importSettings(
                AppSettings(
                    baseUrl = s.optString("baseUrl", "https://api.deepseek.com/v1"),
                    apiKey = s.optString("apiKey", "YOUR_API_KEY"),
                    model = s.optString("model", "deepseek-chat"),
                    distillModel = s.optString("distillModel", "deepseek-chat"),
                    systemPrompt = s.optString("systemPrompt", "你是一个有长期记忆的私人助手。回答简洁、直接、说人话。"),
                    enabled = s.optBoolean("enabled", true),
                    autoArchive = s.optBoolean("autoArchive", true),
                    autoDistill = s.optBoolean("autoDistill", true),
                    autoRecall = s.optBoolean("autoRecall", true),
                    recallTopK = s.optInt("recallTopK", 8),
                    fontScale = s.optDouble("fontScale", 1.0).toFloat(),
                )
            )
        }
        syncMemoryMd()
        // The memories were replaced, so both cache fields are reset to stop an index built from
        // the old memories being reused.
        bm25CacheKey = ""; bm25Cache = null
        "已恢复：记忆 ${mems.length()} 条、会话 ${sess.length()} 个、消息 ${msgs.length()} 条、归档 ${arcs.length()} 条"
    }.getOrElse {
        // This also catches malformed JSON and missing required fields.
        Log.e("MemoryLoop", "导入失败", it)
        "导入失败：${it.message}"
    }
}
