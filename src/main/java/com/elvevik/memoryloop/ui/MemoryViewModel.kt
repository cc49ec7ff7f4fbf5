/*
 * Turns the repository's memory and archive streams into UI-ready StateFlows: a due queue, a
 * crunch list, dashboard statistics and a graph JSON string for a WebView, built on
 * Dispatchers.Default from the memories combined with the graph overrides. Each derived flow is
 * shared with WhileSubscribed(5000), so its upstream stops five seconds after the last collector
 * leaves and is recomputed when a collector returns. UI state (filters, query, toast, review mode,
 * crunch text, archive content, pending delete) lives in private MutableStateFlows exposed
 * read-only. Actions run in viewModelScope and report results through the toast flow, and deleting
 * a memory is two-step: request, then confirm or cancel.
 */
package com.elvevik.memoryloop.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elvevik.memoryloop.MemoryLoopApp
import com.elvevik.memoryloop.data.AppDatabase
import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.data.GraphOverrides
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MemoryType
import com.elvevik.memoryloop.data.SettingsRepository
import com.elvevik.memoryloop.data.edgeKey
import com.elvevik.memoryloop.memory.MemoryRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 全局 ViewModel：持有仓库与所有订阅流。
 */
class MemoryViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be MemoryLoopApp; any other class makes construction
     * throw ClassCastException.
     */
    private val container = app as MemoryLoopApp
    /**
     * Internal rather than private, so code in the same module, such as the action objects handed
     * this ViewModel, can reach these.
     */
    internal val repo: MemoryRepository = container.memoryRepo
    internal val db: AppDatabase = container.database
    internal val settingsRepo: SettingsRepository = container.settingsRepo

    // ---- 全局流 ----
    val memories: StateFlow<List<MemoryEntity>> = repo.observeMemories()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Like the other shared flows here, this starts as its initial value (an empty list) until the
     * repository emits.
     */
    val archives: StateFlow<List<ArchiveEntity>> = repo.observeArchives()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /** 到期复习队列（reviewAt <= 现在）。 */
    val dueMemories: StateFlow<List<MemoryEntity>> = DueReviewFlow(memories, this)
        .map { list -> list.sortedBy { it.reviewAt } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 突击清单。 */
    val crunchList: StateFlow<List<MemoryEntity>> = memories
        .map { list -> repo.crunchList(list) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * 图谱 JSON：在后台协程里预组装好字符串，供 WebView 使用。
     */
    val graphData: StateFlow<String> = combine(memories, settingsRepo.graphOverrides) { list, overrides ->
        buildGraphJson(list, overrides)
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "{\"nodes\":[],\"edges\":[]}")

    /** Dashboard 聚合数据。 */
    val dashboard: StateFlow<DashboardData> = memories
        .map { list -> buildDashboard(list) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DashboardData.EMPTY)

    /** null = DataStore 还没读出来，此时不弹首用引导。 */
    val onboarded: StateFlow<Boolean?> = settingsRepo.onboarded
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Derives every figure from the one list passed in and uses repo.nowIso() as "now", so due
     * checks compare timestamp strings lexically and assume reviewAt uses the same format.
     */
    internal fun buildDashboard(list: List<MemoryEntity>): DashboardData {
        val now = repo.nowIso()
        val total = list.size
        val dueCount = list.count { it.reviewAt != null && it.reviewAt!! <= now }
        val scheduled = list.count { it.reviewAt != null }
        // The zero guard avoids a 0/0 float (NaN); for example, importances 3, 4 and 5 give 12 / 3
        // = 4.0.
        val avg = if (total == 0) 0f else list.sumOf { it.importance }.toFloat() / total
        // Every type in MemoryType.ALL gets an entry, even with a count of zero, so the type
        // breakdown always has the same items.
        val typeItems = MemoryType.ALL.map { t -> CountItem(MemoryType.label(t), list.count { it.type == t }) }
        // Null or blank courses are grouped as "未归类". groupBy keeps first-seen order and the sort
        // is stable, so ties stay in that order before the top 8 are kept.
        val courseItems = list
            .groupBy { it.course?.takeIf { c -> c.isNotBlank() } ?: "未归类" }
            .map { (k, v) -> CountItem(k, v.size) }
            .sortedByDescending { it.count }
            .take(8)

        // Maps the yyyy-MM-dd prefix of createdAt to a creation count; values shorter than 10
        // characters are skipped.
        val days = HashMap<String, Int>()
        for (m in list) {
            val d = m.createdAt.take(10)
            if (d.length == 10) days[d] = (days[d] ?: 0) + 1
        }
        // Both the formatter and the calendar use UTC, so cell keys match createdAt prefixes only
        // when those dates are stored as UTC.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Going back 104 days and then stepping 105 times gives cells from 104 days ago through
        // today inclusive, oldest first.
        cal.add(Calendar.DAY_OF_YEAR, -104)  // 回退到 105 天窗口开头
        val series = ArrayList<HeatCell>(105)
        var maxC = 0
        repeat(105) {
            val ds = fmt.format(cal.time)
            val c = days[ds] ?: 0
            // The peak is taken over the 105-day window only, not over all history.
            if (c > maxC) maxC = c
            series.add(HeatCell(ds, c))
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        // Counts distinct creation dates across the whole list, not just the heat window; every
        // entry in days is at least 1.
        val activeDays = days.values.count { it > 0 }

        // weekNew/weekReviewed：最近 7 日（含今天）
        val cal7 = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { add(Calendar.DAY_OF_YEAR, -6) }
        // Today minus 6 days in UTC. Since yyyy-MM-dd strings sort in date order, the string
        // comparisons below select the last seven days including today.
        val weekStart = fmt.format(cal7.time)
        val weekNew = list.count { it.createdAt.take(10) >= weekStart }
        // Only lastReviewedAt is checked, so a memory reviewed several times this week counts
        // once.
        val weekReviewed = list.count { !it.lastReviewedAt.isNullOrBlank() && it.lastReviewedAt!!.take(10) >= weekStart }

        return DashboardData(
            total = total,
            due = dueCount,
            inPlan = scheduled,
            avgImportance = avg,
            byType = typeItems,
            byCourse = courseItems,
            heat = series,
            heatMax = maxC,
            activeDays = activeDays,
            weekNew = weekNew,
            weekReviewed = weekReviewed
        )
    }

    /**
     * 构建图谱 JSON。
     * - 节点：id → memory.id；保留 type/keywords/course 等可见字段。
     * - 边：自动算 jaccard，再叠加 [GraphOverrides.removed] / [GraphOverrides.manual] 调整。
     *
     * 这一步放后台线程跑，节点多时开销较大。
     */
    private fun buildGraphJson(list: List<MemoryEntity>, overrides: GraphOverrides): String {
        // Used later to drop manual edges whose endpoints are no longer in the list.
        val nodeIds = list.mapTo(HashSet()) { it.id }
        val nodesArr = JSONArray()
        for (m in list) {
            nodesArr.put(JSONObject().apply {
                put("id", m.id)
                // Newlines become spaces and the label is cut to 24 characters.
                put("label", m.content.replace("\n", " ").take(24))
                put("type", m.type)
                // The group falls back from course to semester to "未归类" only on null.
                put("group", m.course ?: m.semester ?: "未归类")
                put("keywords", m.keywords ?: "")
            })
        }
        // 自动边：jaccard 混合 same course/semester 加成
        val autoMap = LinkedHashMap<String, Pair<String, String>>()
        // Holds the weight for each key in autoMap. autoMap is a LinkedHashMap, so edges are
        // emitted in discovery order.
        val autoW = HashMap<String, Float>()
        // Pairwise pass over all items, O(n²); j > i visits each unordered pair once.
        for (i in list.indices) {
            val a = kwSet(list[i].keywords)
            val ci = list[i].course
            val si = list[i].semester
            // Shortcut only: with no keywords, course or semester, every pair would score 0 and
            // fall below the threshold anyway.
            if (a.isEmpty() && ci.isNullOrBlank() && si.isNullOrBlank()) continue
            for (j in (i + 1) until list.size) {
                val b = kwSet(list[j].keywords)
                val cj = list[j].course
                val sj = list[j].semester
                // Jaccard of keyword sets; for example {x,y,z} and {y,z,w} share 2 of 4 distinct
                // words, giving 0.5.
                val jac = if (a.isNotEmpty() && b.isNotEmpty()) {
                    val inter = (a intersect b).size
                    val union = (a union b).size
                    if (union > 0) inter.toFloat() / union else 0f
                } else 0f
                // A shared course lifts the weight to at least 0.5, otherwise a shared semester
                // lifts it to at least 0.3; for example, jac 0.1 in the same semester becomes 0.3.
                val w = when {
                    !ci.isNullOrBlank() && ci == cj -> maxOf(jac, 0.5f)
                    !si.isNullOrBlank() && si == sj -> maxOf(jac, 0.3f)
                    else -> jac
                }
                // Threshold example: one shared keyword out of 7 (≈0.143) is dropped, one out of 6
                // (≈0.167) is kept.
                if (w >= 0.15f) {
                    val k = edgeKey(list[i].id, list[j].id)
                    // 同 key 保留最高 weight
                    if (k !in autoMap || w > (autoW[k] ?: 0f)) {
                        autoMap[k] = list[i].id to list[j].id
                        autoW[k] = w
                    }
                }
            }
        }
        val edgesArr = JSONArray()
        for ((k, p) in autoMap) {
            // User-removed auto edges are filtered here, after scoring, so removal survives
            // keyword changes that keep the same key.
            if (k in overrides.removed) continue
            edgesArr.put(JSONObject().apply {
                put("source", p.first)
                put("target", p.second)
                put("weight", (autoW[k] ?: 0.3f).toDouble())
                put("manual", false)
            })
        }
        for (k in overrides.manual) {
            // Manual keys are split at the first "|" into two ids; keys without a separator are
            // skipped. Manual edges get a fixed weight of 0.6 and manual=true.
            val parts = k.split("|", limit = 2)
            if (parts.size != 2) continue
            val (a, b) = parts
            // 两端任一被删除则跳过，防止连到不存在的节点
            if (a !in nodeIds || b !in nodeIds) continue
            edgesArr.put(JSONObject().apply {
                put("source", a)
                put("target", b)
                put("weight", 0.6)
                put("manual", true)
            })
        }
        val obj = JSONObject().apply {
            put("nodes", nodesArr)
            put("edges", edgesArr)
        }
        // 转义后可安全嵌入单引号 JS 字符串，且 </script> 不会打断脚本
        return obj.toString()
            .replace("\\", "\\\\").replace("'", "\\'")
            .replace("</", "<\\/")
    }

    /**
     * Splits on ASCII and full-width commas and semicolons, the enumeration comma, spaces and
     * newlines, then trims, lowercases and de-duplicates; for example "Kotlin, 协程；kotlin" gives
     * {kotlin, 协程}.
     */
    private fun kwSet(kw: String?): Set<String> {
        if (kw.isNullOrBlank()) return emptySet()
        return kw.split(",", "，", " ", "、", ";", "；", "\n")
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    // ---- UI 状态 ----
    private val _reviewing = MutableStateFlow(false)
    val reviewing: StateFlow<Boolean> = _reviewing.asStateFlow()

    /** 突击清单的文本：first=格式, second=文本。 */
    private val _crunchText = MutableStateFlow<Pair<String, String>?>(null)
    /**
     * Filled by exportCrunch with (format, text) and reset to null by clearCrunch.
     */
    val crunchText: StateFlow<Pair<String, String>?> = _crunchText.asStateFlow()

    private val _typeFilter = MutableStateFlow<String?>(null)
    val typeFilter: StateFlow<String?> = _typeFilter.asStateFlow()
    private val _courseFilter = MutableStateFlow<String?>(null)
    val courseFilter: StateFlow<String?> = _courseFilter.asStateFlow()
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    /**
     * A single slot: a new message overwrites one not yet shown, and StateFlow ignores setting an
     * equal value, so the UI should call clearToast after showing a message for a repeat to appear
     * again.
     */
    internal val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    fun notify(msg: String) { _toast.value = msg }

    fun setTypeFilter(type: String?) { _typeFilter.value = type }
    fun setCourseFilter(course: String?) { _courseFilter.value = course }
    fun setQuery(q: String) { _query.value = q }
    fun clearToast() { _toast.value = null }

    fun startReview() { _reviewing.value = true }
    fun stopReview() { _reviewing.value = false }
    fun clearCrunch() { _crunchText.value = null }

    /** 所有出现过的课程（按字母排序）。 */
    fun allCourses(all: List<MemoryEntity>): List<String> =
        all.mapNotNull { it.course?.takeIf { c -> c.isNotBlank() } }.distinct().sorted()

    /** 应用筛选 + 搜索。 */
    fun filtered(all: List<MemoryEntity>): List<MemoryEntity> {
        // Filter values are read once per call, not observed; callers must call again after a
        // filter or the query changes.
        val type = _typeFilter.value
        val course = _courseFilter.value
        // Empty query matches everything. Otherwise the lowercased, trimmed query is a substring
        // match on content or keywords, while the course filter needs an exact, case-sensitive
        // match.
        val q = _query.value.trim().lowercase()
        return all.filter { m ->
            (type == null || m.type == type) &&
            (course == null || m.course == course) &&
            (q.isEmpty() || m.content.lowercase().contains(q) ||
                (m.keywords?.lowercase()?.contains(q) == true))
        }
    }

    /** 各类型的计数。 */
    fun statsByType(all: List<MemoryEntity>): Map<String, Int> =
        MemoryType.ALL.associateWith { t -> all.count { it.type == t } }

    // ---- Actions ----
    fun add(content: String, type: String, keywords: String, importance: Int,
            semester: String? = null, course: String? = null): Job =
        viewModelScope.launch { AddMemoryAction(content, type, keywords, importance, semester, course, this@MemoryViewModel).execute() }

    /**
     * The toast is set only after the repository call returns.
     */
    fun update(entry: MemoryEntity): Job =
        viewModelScope.launch { repo.updateMemory(entry); _toast.value = "已保存" }

    fun delete(id: String): Job =
        viewModelScope.launch { repo.deleteMemory(id); _toast.value = "已删除" }

    fun markReviewed(id: String): Job =
        viewModelScope.launch { repo.markReviewed(id) }

    fun snooze(id: String, days: Int = 1): Job =
        viewModelScope.launch { repo.snooze(id, days) }

    fun finishOnboarding(seed: Boolean): Job =
        viewModelScope.launch { FinishOnboardingAction(seed, this@MemoryViewModel).execute() }

    /** 生成突击清单（Markdown 或 Anki）；结果推到 _crunchText。 */
    fun exportCrunch(format: String): Job =
        viewModelScope.launch {
            // Only "anki" is named Anki in the toast; any other format string is reported as
            // Markdown.
            val text: String = repo.exportCrunch(format)
            _crunchText.value = format to text
            _toast.value = "已生成" + (if (format == "anki") " Anki " else " Markdown ") + "突击清单"
        }

    fun distill(sessionId: String): Job =
        viewModelScope.launch {
            _toast.value = "提炼中…"
            val r = repo.distillSession(sessionId)
            // Shows the added count when positive, otherwise the repository's skipped reason, or a
            // default when that is null.
            _toast.value = if (r.added > 0) "新增 ${r.added} 条记忆" else (r.skipped ?: "没有新记忆")
        }

    private val _archiveContent = MutableStateFlow<Pair<String, String>?>(null)
    val archiveContent: StateFlow<Pair<String, String>?> = _archiveContent.asStateFlow()
    fun closeArchive() { _archiveContent.value = null }

    fun openArchive(sessionId: String): Job =
        viewModelScope.launch {
            // Falls back to the first 8 characters of the session id when no session row exists,
            // and to a placeholder text when the archive can't be read.
            val title = db.sessionDao().get(sessionId)?.title ?: sessionId.take(8)
            val text = repo.readArchive(sessionId) ?: "（归档文件不存在或已被删除）"
            _archiveContent.value = title to text
        }

    /** 异步拿会话标题，结果通过回调返回。 */
    fun sessionTitle(sessionId: String, onResult: (String) -> Unit): Job =
        viewModelScope.launch { SessionTitleAction(sessionId, onResult, this@MemoryViewModel).execute() }

    // ---- 备份与恢复 ----

    /** 拿到完整 JSON 后交由调用方写入。空字符串视为失败。 */
    fun exportAll(onResult: (String) -> Unit): Job =
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so onResult is called on the main
            // thread.
            val json = repo.exportAllJson()
            if (json.isBlank()) {
                _toast.value = "导出失败（无数据或写入异常）"
            } else {
                onResult(json)
            }
        }

    /** 从 JSON 字符串恢复数据。 */
    fun importAll(json: String): Job =
        viewModelScope.launch {
            // The repository's message is shown as is, whether the import succeeded or not.
            val msg = repo.importAllJson(json)
            _toast.value = msg
        }

    /**
     * Holds at most one id; a second request replaces the first, which is then not deleted.
     */
    private val _pendingDelete = MutableStateFlow<String?>(null)
    val pendingDeleteMemory: StateFlow<String?> = _pendingDelete.asStateFlow()

    /** 用户点删除时只设挂起 id，不立刻删，留出撤销机会。 */
    fun requestDeleteMemory(id: String) { _pendingDelete.value = id }

    /** 撤销：取消挂起的删除，安静。 */
    fun cancelDeleteMemory() { _pendingDelete.value = null }

    /** 提交：真正删除数据库记录。 */
    fun confirmDeleteMemory(): Job =
        viewModelScope.launch {
            // The pending id is cleared before deleting so the undo prompt disappears at once.
            // delete() starts its own coroutine, so this Job can finish before the row is gone.
            val id = _pendingDelete.value ?: return@launch
            _pendingDelete.value = null
            delete(id)
        }

    /** 在图谱上手动加一条边。 */
    fun addManualEdge(a: String, b: String): Job =
        viewModelScope.launch { AddManualEdgeAction(a, b, this@MemoryViewModel).execute() }

    /** 删除图谱上一条边。手动边从 manual 集合里删，自动边加进 removed 集合。 */
    fun deleteEdge(a: String, b: String): Job =
        viewModelScope.launch {
            // Reads one snapshot of the overrides. A key found in manual is removed from that set,
            // and any other pair is added to removed.
            val ov = settingsRepo.graphOverrides.first()
            val key = edgeKey(a, b)
            if (key in ov.manual) {
                settingsRepo.removeManualEdge(a, b)
            } else {
                settingsRepo.addRemovedEdge(a, b)
            }
            // Shown in both branches, once the settings call returns.
            _toast.value = "已删除连线"
        }
}
