/*
 * Persists the app's configuration and its graph edge overrides in a Preferences DataStore and
 * exposes them as flows. Each flow maps the same stored preferences and substitutes a built-in
 * default for any missing key. On a read error it logs the error and emits a fallback value
 * instead of failing. Setters go through the private edit helper, so each change is one DataStore
 * transaction, and numeric settings are clamped before storage. The two edge sets are stored as
 * JSON strings, so every edge change parses the stored set, modifies it and serializes it back
 * within the same transaction.
 */
package com.elvevik.memoryloop.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray

class SettingsRepository(private val context: Context) {

    companion object {
        const val DEFAULT_BASE_URL = "https://api.deepseek.com/v1"
        const val DEFAULT_API_KEY = "YOUR_API_KEY"
        const val DEFAULT_MODEL = "deepseek-chat"
        const val DEFAULT_SYSTEM_PROMPT = "你是一个有长期记忆的私人助手。回答简洁、直接、说人话。"

        private val KEY_BASE_URL = stringPreferencesKey("base_url")
        private val KEY_API_KEY = stringPreferencesKey("api_key")
        private val KEY_MODEL = stringPreferencesKey("model")
        private val KEY_DISTILL_MODEL = stringPreferencesKey("distill_model")
        private val KEY_SYSTEM_PROMPT = stringPreferencesKey("system_prompt")
        private val KEY_ENABLED = booleanPreferencesKey("enabled")
        private val KEY_AUTO_ARCHIVE = booleanPreferencesKey("auto_archive")
        private val KEY_AUTO_DISTILL = booleanPreferencesKey("auto_distill")
        private val KEY_AUTO_RECALL = booleanPreferencesKey("auto_recall")
        private val KEY_TOP_K = intPreferencesKey("recall_top_k")
        private val KEY_ONBOARDED = booleanPreferencesKey("onboarded")
        private val KEY_FONT_SCALE = floatPreferencesKey("font_scale")
        private val KEY_REMINDER_ENABLED = booleanPreferencesKey("reminder_enabled")
        // 图谱手动覆盖
        private val KEY_GRAPH_MANUAL = stringPreferencesKey("graph_manual_edges")
        private val KEY_GRAPH_REMOVED = stringPreferencesKey("graph_removed_edges")
    }

    /**
     * Recomputed on every DataStore emission, so collectors see each later write. Absent keys fall
     * back one field at a time: a store holding only recall_top_k=5 yields defaults everywhere
     * except recallTopK=5. distillModel reuses DEFAULT_MODEL rather than a constant of its own.
     */
    val settings: Flow<AppSettings> = context.dataStore.data
        .map { p ->
            AppSettings(
                baseUrl = p[KEY_BASE_URL] ?: DEFAULT_BASE_URL,
                apiKey = p[KEY_API_KEY] ?: DEFAULT_API_KEY,
                model = p[KEY_MODEL] ?: DEFAULT_MODEL,
                distillModel = p[KEY_DISTILL_MODEL] ?: DEFAULT_MODEL,
                systemPrompt = p[KEY_SYSTEM_PROMPT] ?: DEFAULT_SYSTEM_PROMPT,
                enabled = p[KEY_ENABLED] ?: true,
                autoArchive = p[KEY_AUTO_ARCHIVE] ?: true,
                autoDistill = p[KEY_AUTO_DISTILL] ?: true,
                autoRecall = p[KEY_AUTO_RECALL] ?: true,
                recallTopK = p[KEY_TOP_K] ?: 8,
                fontScale = p[KEY_FONT_SCALE] ?: 1.0f,
                reminderEnabled = p[KEY_REMINDER_ENABLED] ?: true
            )
        }
        .catch {
            // 读取失败时降级为默认配置，而非让整个 app 闪退
            Log.e("SettingsRepo", "settings flow 读取失败，回退默认配置", it)
            // The fallback carries the same values as the per-key defaults above. Once catch emits
            // it, the upstream DataStore flow has already ended with the error, so that collector
            // receives no further updates.
            emit(
                AppSettings(
                    baseUrl = DEFAULT_BASE_URL,
                    apiKey = DEFAULT_API_KEY,
                    model = DEFAULT_MODEL,
                    distillModel = DEFAULT_MODEL,
                    systemPrompt = DEFAULT_SYSTEM_PROMPT,
                    enabled = true,
                    autoArchive = true,
                    autoDistill = true,
                    autoRecall = true,
                    recallTopK = 8,
                    fontScale = 1.0f,
                    reminderEnabled = true
                )
            )
        }

    /**
     * Kept separate from settings so the onboarding state can be observed without building a full
     * AppSettings; a missing key reads as false.
     */
    val onboarded: Flow<Boolean> = context.dataStore.data
        .map { it[KEY_ONBOARDED] ?: false }
        .catch {
            // KEY_ONBOARDED 读失败降级 false = 视为未引导
            Log.e("SettingsRepo", "onboarded 读取失败，视为未引导", it)
            emit(false)
        }

    /**
     * Mirrors the reminderEnabled field of settings, with the same default of true, for callers
     * that only need this one flag.
     */
    val reminderEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[KEY_REMINDER_ENABLED] ?: true }
        .catch {
            Log.e("SettingsRepo", "reminderEnabled 读取失败，视为开启", it)
            emit(true)
        }

    /**
     * Each key is decoded independently, so a malformed string stored under one key does not
     * affect the set decoded from the other.
     */
    val graphOverrides: Flow<GraphOverrides> = context.dataStore.data
        .map { p ->
            GraphOverrides(
                manual = parseEdgeSet(p[KEY_GRAPH_MANUAL]),
                removed = parseEdgeSet(p[KEY_GRAPH_REMOVED])
            )
        }
        .catch {
            Log.e("SettingsRepo", "graphOverrides 读取失败，回退空覆盖", it)
            emit(GraphOverrides())
        }

    /**
     * Takes a one-time snapshot: it suspends until settings yields its first value and does not
     * follow later changes.
     */
    suspend fun current(): AppSettings = settings.first()

    // --- 首用引导标记 ---

    suspend fun setOnboarded() = edit { it[KEY_ONBOARDED] = true }

    // --- setter ---
    suspend fun setBaseUrl(v: String) = edit { it[KEY_BASE_URL] = v.trim().trimEnd('/') }
    suspend fun setApiKey(v: String) = edit { it[KEY_API_KEY] = v.trim() }
    suspend fun setModel(v: String) = edit { it[KEY_MODEL] = v.trim() }
    suspend fun setDistillModel(v: String) = edit { it[KEY_DISTILL_MODEL] = v.trim() }
    suspend fun setSystemPrompt(v: String) = edit { it[KEY_SYSTEM_PROMPT] = v }
    suspend fun setEnabled(v: Boolean) = edit { it[KEY_ENABLED] = v }
    suspend fun setAutoArchive(v: Boolean) = edit { it[KEY_AUTO_ARCHIVE] = v }
    suspend fun setAutoDistill(v: Boolean) = edit { it[KEY_AUTO_DISTILL] = v }
    suspend fun setAutoRecall(v: Boolean) = edit { it[KEY_AUTO_RECALL] = v }
    /**
     * Values outside 1..30 are clamped, so 0 is stored as 1 and 50 as 30.
     */
    suspend fun setRecallTopK(v: Int) = edit { it[KEY_TOP_K] = v.coerceIn(1, 30) }
    /**
     * Clamped to 0.7..1.6, so 2.0 is stored as 1.6 and 0.5 as 0.7.
     */
    suspend fun setFontScale(v: Float) = edit { it[KEY_FONT_SCALE] = v.coerceIn(0.7f, 1.6f) }
    suspend fun setReminderEnabled(v: Boolean) = edit { it[KEY_REMINDER_ENABLED] = v }
    /**
     * Writes every field in one transaction, so collectors never see a half-imported
     * configuration. The same clamps as the single setters apply, but strings are stored as given,
     * without the trimming those setters do.
     */
    suspend fun importSettings(s: AppSettings) = edit { p ->
        p[KEY_BASE_URL] = s.baseUrl
        p[KEY_API_KEY] = s.apiKey
        p[KEY_MODEL] = s.model
        p[KEY_DISTILL_MODEL] = s.distillModel
        p[KEY_SYSTEM_PROMPT] = s.systemPrompt
        p[KEY_ENABLED] = s.enabled
        p[KEY_AUTO_ARCHIVE] = s.autoArchive
        p[KEY_AUTO_DISTILL] = s.autoDistill
        p[KEY_AUTO_RECALL] = s.autoRecall
        p[KEY_TOP_K] = s.recallTopK.coerceIn(1, 30)
        p[KEY_FONT_SCALE] = s.fontScale.coerceIn(0.7f, 1.6f)
        p[KEY_REMINDER_ENABLED] = s.reminderEnabled
    }

    // 图谱覆盖写接口
    suspend fun addManualEdge(a: String, b: String) {
        // The current set is read inside the edit block, so the parse sees the value as of this
        // transaction and two edge changes made close together do not overwrite each other. Adding
        // a key that is already present leaves the set unchanged.
        edit { p ->
            val s = parseEdgeSet(p[KEY_GRAPH_MANUAL]).toMutableSet()
            s.add(edgeKey(a, b))
            p[KEY_GRAPH_MANUAL] = serializeEdgeSet(s)
        }
    }

    /**
     * Replaces both stored sets wholesale rather than merging them with what is already stored.
     */
    suspend fun importGraphOverrides(overrides: GraphOverrides) {
        edit { p ->
            p[KEY_GRAPH_MANUAL] = serializeEdgeSet(overrides.manual)
            p[KEY_GRAPH_REMOVED] = serializeEdgeSet(overrides.removed)
        }
    }

    suspend fun removeManualEdge(a: String, b: String) {
        edit { p ->
            val s = parseEdgeSet(p[KEY_GRAPH_MANUAL]).toMutableSet()
            s.remove(edgeKey(a, b))
            p[KEY_GRAPH_MANUAL] = serializeEdgeSet(s)
        }
    }

    /**
     * The removed set is kept independently of the manual set: adding an edge here does not drop
     * it from the manual set.
     */
    suspend fun addRemovedEdge(a: String, b: String) {
        edit { p ->
            val s = parseEdgeSet(p[KEY_GRAPH_REMOVED]).toMutableSet()
            s.add(edgeKey(a, b))
            p[KEY_GRAPH_REMOVED] = serializeEdgeSet(s)
        }
    }

    suspend fun removeRemovedEdge(a: String, b: String) {
        edit { p ->
            val s = parseEdgeSet(p[KEY_GRAPH_REMOVED]).toMutableSet()
            s.remove(edgeKey(a, b))
            p[KEY_GRAPH_REMOVED] = serializeEdgeSet(s)
        }
    }

    // 边集合存储为 JSON 数组 `[["a","b"],...]`。
    // 失败模式：不是二元数组的行被跳过（mapNotNull），坏 JSON 降级为空集，绝不抛异常。
    private fun parseEdgeSet(raw: String?): Set<String> {
        // Null and blank strings both return early, before any JSONArray is constructed.
        if (raw.isNullOrBlank()) return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val pair = arr.optJSONArray(i)
                // Only two-element arrays count. For [["a","b"],["c"],5], entry 0 is kept, ["c"]
                // fails the length check, and 5 yields null from optJSONArray, so one edge
                // results.
                if (pair != null && pair.length() == 2) {
                    edgeKey(pair.getString(0), pair.getString(1))
                } else null
            }.toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * Produces the format parseEdgeSet reads: each key is split at its first "|" into the two
     * elements of an inner array. Keys without a "|" are skipped and never reach the stored
     * string.
     */
    private fun serializeEdgeSet(set: Set<String>): String {
        val arr = JSONArray()
        for (k in set) {
            // With limit = 2, only the first "|" separates the parts, so the key "a|b|c" becomes
            // ["a","b|c"].
            val parts = k.split("|", limit = 2)
            if (parts.size == 2) {
                arr.put(JSONArray().put(parts[0]).put(parts[1]))
            }
        }
        return arr.toString()
    }

    /**
     * Every write in this class passes through here. Wrapping the block in DataStore's edit
     * applies each setter's changes atomically, after which the flows above re-emit.
     */
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit { block(it) }
    }
}
