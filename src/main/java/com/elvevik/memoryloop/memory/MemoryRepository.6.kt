package com.elvevik.memoryloop.memory

import android.util.Log
import com.elvevik.memoryloop.data.ArchiveDao
import com.elvevik.memoryloop.data.MemoryDao
import com.elvevik.memoryloop.data.MessageDao
import com.elvevik.memoryloop.data.SessionDao
import com.elvevik.memoryloop.data.SettingsRepository
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

// Gathers every stored table and the settings, then builds the full JSON
// export text, returning an empty string if anything fails.
class MemoryRepository(
    private val settingsRepo: SettingsRepository,
    private val memoryDao: MemoryDao,
    private val archiveDao: ArchiveDao,
    private val sessionDao: SessionDao,
    private val messageDao: MessageDao,
) {

    // 整库导出 JSON, 失败时记录日志并返回空字符串.
    suspend fun exportAllJson(): String {
        return try {
            val mems = memoryDao.listAll()
            val sess = sessionDao.listAll()
            val msgs = messageDao.listAll()
            val arcs = archiveDao.listAll()
            val cfg = settingsRepo.current()
            // first() takes only the current overrides and stops collecting, so the export never
            // waits on later emissions of the flow.
            val gs = settingsRepo.getGraphOverrides().first()
            val root = JSONObject().apply {
                put("app", "memoryloop")
                put("version", 1)
                put("exportedAt", nowIso())
                put("memories", JSONArray().apply { mems.forEach { put(memoryToJson(it)) } })
                put("sessions", JSONArray().apply { sess.forEach { put(sessionToJson(it)) } })
                put("messages", JSONArray().apply { msgs.forEach { put(messageToJson(it)) } })
                put("archives", JSONArray().apply { arcs.forEach { put(archiveToJson(it)) } })
                put("graphManual", JSONArray().apply { gs.manual.forEach { put(it) } })
                put("graphRemoved", JSONArray().apply { gs.removed.forEach { put(it) } })
                put("settings", JSONObject().apply {
                    put("baseUrl", cfg.baseUrl); put("apiKey", cfg.apiKey)
                    put("model", cfg.model); put("distillModel", cfg.distillModel)
                    put("systemPrompt", cfg.systemPrompt); put("enabled", cfg.enabled)
                    put("autoArchive", cfg.autoArchive); put("autoDistill", cfg.autoDistill)
                    put("autoRecall", cfg.autoRecall); put("recallTopK", cfg.recallTopK)
                    put("fontScale", cfg.fontScale)
                })
            }
            // Indents each nested level by two spaces, so the export is multi-line and readable.
            root.toString(2)
        } catch (ex: Throwable) {
            Log.e("MemoryLoop", "导出失败", ex)
            ""
        }
    }
}
