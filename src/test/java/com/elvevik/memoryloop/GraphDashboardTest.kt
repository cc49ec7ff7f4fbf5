/*
 * Drives the real MainActivity under Robolectric to check the knowledge graph and the study
 * dashboard end to end. Each test seeds memory rows straight through the DAO and opens the page
 * from the memory tab. It then waits for the title text that reports node and edge counts, and
 * reads back the view model's graph JSON or dashboard state. Graph tests also use the WebView's
 * shadow to inspect the loaded asset and the evaluated script. They call the JavaScript bridge
 * object directly, the way the page would.
 */
package com.elvevik.memoryloop

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.edgeKey
import com.elvevik.memoryloop.ui.CountItem
import com.elvevik.memoryloop.ui.MemoryViewModel
import com.elvevik.memoryloop.ui.screens.GraphBridge
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** 知识图谱（自动/手动边、删边覆盖、桥接、WebView）与学习看板的统计。 */
@RunWith(AndroidJUnit4::class)
class GraphDashboardTest {
    private val clean = CleanState()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Order matters here. The outer CleanState empties the shared database and DataStore before
     * the compose rule launches the activity, so the activity never sees leftovers from an earlier
     * test.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(clean).around(compose)

    /**
     * Looked up on each access through the activity's provider, so it returns the same view model
     * instance the screen is using rather than a new one.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MemoryViewModel::class.java]

    /**
     * Formats the instant daysAgo whole days before now as a UTC ISO string with milliseconds.
     * Each day is a plain 86,400,000 ms block, and a negative value gives a future time; for
     * example, -2 is two days ahead.
     */
    private fun iso(daysAgo: Int) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))

    /**
     * Inserts one memory straight through the DAO, bypassing the repository. created sets both
     * createdAt and updatedAt. review and reviewed are optional day offsets that become reviewAt
     * and lastReviewedAt, and they stay null when not given. Hits and review count start at zero.
     */
    private fun insert(id: String, kw: String? = null, course: String? = null, semester: String? = null,
                       type: String = "fact", imp: Int = 3, created: Int = 0, review: Int? = null, reviewed: Int? = null) =
        runBlocking {
            clean.app.database.memoryDao().insert(MemoryEntity(id, null, type, "内容$id", kw, imp, 0, iso(created),
                iso(created), review?.let { iso(it) }, 0, reviewed?.let { iso(it) }, semester, course))
        }

    /** 从记忆页打开图谱或看板入口。 */
    private fun openFromMemory(button: String) {
        compose.onNodeWithText("记忆").performClick()
        // The memory tab shows the first-run guide on clean state, so it is skipped first. The
        // entry buttons can sit below the fold, so the scrollable container is scrolled to the
        // button before it is clicked.
        compose.onNodeWithText("跳过").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(button))
        compose.onNodeWithText(button).performClick()
    }

    /**
     * Polls the semantics tree for up to five seconds until some node has exactly this text. The
     * titles embed counts, so waiting on them also waits for the asynchronous data load.
     */
    private fun waitText(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** edgeKey -> "weight manual" */
    private fun edges(): Map<String, String> {
        // graphData is a JSON string that may contain escaped characters. The regex replaces each
        // backslash-plus-character pair with just the character before parsing. Keys go through
        // edgeKey, so the result does not depend on source/target order. Values combine the weight
        // as a Float with the manual flag; weight 0.4 and not manual give "0.4 false".
        val arr = JSONObject(vm.graphData.value.replace(Regex("""\\(.)"""), "\$1")).getJSONArray("edges")
        return (0 until arr.length()).map { arr.getJSONObject(it) }.associate {
            edgeKey(it.getString("source"), it.getString("target")) to "${it.getDouble("weight").toFloat()} ${it.getBoolean("manual")}"
        }
    }

    /**
     * Depth-first search of the view tree that returns the first WebView it meets, or null when
     * there is none.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test
    fun graphEdgesFollowKeywordsCourseAndOverrides() {
        // Set before the screen opens so that the value 1.3 appears in the script pushed to the
        // page.
        runBlocking { clean.app.settingsRepo.setFontScale(1.3f) }
        insert("a", kw = "k1,k2,k3", course = "数学")
        insert("b", kw = "K2，k3；k4、k5")          // 与 a：2/5 = 0.4，全角分隔与大小写也算
        insert("c", course = "数学")                // 与 a 同课程：0.5
        insert("d", kw = "k1,\"x1\",x2,x3,x4,x5")   // 与 a：1/8 低于 0.15，无边；双引号不影响标题计数
        insert("e", semester = "2024秋")
        insert("f", semester = "2024秋")            // 与 e 同学期：0.3
        openFromMemory("查看图谱")
        // Six nodes but only three edges: d matches nothing, and e and f share only their
        // semester.
        waitText("知识图谱 · 6 节点 · 3 连线")
        assertEquals(mapOf(edgeKey("a", "b") to "0.4 false", edgeKey("a", "c") to "0.5 false",
            edgeKey("e", "f") to "0.3 false"), edges())

        // The WebView is hosted inside the Compose hierarchy, so the whole decor view is searched.
        // The !! fails the test if no WebView was created.
        val wv = compose.activity.window.decorView.webView()!!
        val shadow = shadowOf(wv)
        assertEquals("file:///android_asset/graph.html", shadow.lastLoadedUrl)
        // The last script pushed to the page must call __setGraph with a payload that includes
        // node d, even though d has no edges. It must also pass the font scale as a separate
        // argument.
        val js = shadow.lastEvaluatedJavascript
        assertTrue(js, js.contains("__setGraph(") && js.contains("\"id\":\"d\"") && js.contains(", 1.3,"))

        // The object registered under the name Android is what the page calls. Calling its methods
        // here runs the same path as a click in the page.
        val bridge = shadow.getJavascriptInterface("Android") as GraphBridge
        // A manual edge between two unconnected nodes gets weight 0.6 and manual=true, which
        // raises the count to four.
        bridge.createEdge("d", "e")
        waitText("知识图谱 · 6 节点 · 4 连线")
        assertEquals("0.6 true", edges()[edgeKey("d", "e")])

        bridge.deleteEdge("b", "a")                 // 自动边：记进 removed，隐藏
        waitText("知识图谱 · 6 节点 · 3 连线")
        bridge.deleteEdge("e", "d")                 // 手动边：从 manual 删掉
        waitText("知识图谱 · 6 节点 · 2 连线")
        // The persisted overrides show the normalized key a–b in removed, even though the deletion
        // was requested as b,a. The manual set is empty again after its only edge was deleted.
        val ov = runBlocking { clean.app.settingsRepo.graphOverrides.first() }
        assertEquals(setOf(edgeKey("a", "b")), ov.removed)
        assertEquals(emptySet<String>(), ov.manual)
        assertEquals(setOf(edgeKey("a", "c"), edgeKey("e", "f")), edges().keys)
    }

    @Test
    fun bridgeDeletesAfterConfirmAddsAndOpensMemories() {
        // Two unrelated memories give a graph with no edges, so any later count change can only
        // come from a deletion.
        insert("a"); insert("b")
        openFromMemory("查看图谱")
        waitText("知识图谱 · 2 节点 · 0 连线")
        val bridge = shadowOf(compose.activity.window.decorView.webView()!!).getJavascriptInterface("Android") as GraphBridge
        val dao = clean.app.database.memoryDao()

        // deleteMemory from the bridge only opens a confirmation dialog. Cancelling must leave the
        // row in the database.
        bridge.deleteMemory("a")
        compose.onNodeWithText("删除记忆").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("删除记忆").assertDoesNotExist()
        assertNotNull(runBlocking { dao.get("a") })

        bridge.deleteMemory("a")
        // Confirming removes the row, and the graph title drops to one node.
        compose.onNodeWithText("删除").performClick()
        waitText("知识图谱 · 1 节点 · 0 连线")
        assertNull(runBlocking { dao.get("a") })

        bridge.requestAddNode()
        waitText("新增记忆")
        // A back press leaves the add screen so that the bridge can open the edit screen next.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()

        // openMemory goes to the edit screen with the stored content prefilled in an editable
        // field.
        bridge.openMemory("b")
        waitText("编辑记忆")
        compose.onNode(hasSetTextAction() and hasText("内容b")).assertExists()
    }

    @Test
    fun dashboardCountsKnownMemories() {
        // Rows chosen so each statistic has a known value. m1 and m4 have reviewAt in the past and
        // are due. m2's offset of -2 puts its review two days ahead, and m3 has no review date, so
        // three rows are in the plan. The weekly line counts m1 and m2 as new and m1 and m4 as
        // reviewed; the rows at ten and thirty days are not counted.
        insert("m1", course = "数学", imp = 5, created = 0, review = 1, reviewed = 0)
        insert("m2", course = "数学", imp = 4, created = 3, review = -2, reviewed = 10)
        insert("m3", type = "decision", imp = 3, created = 30)
        // A course of a single space is counted under the same unclassified label as m3's missing
        // course, giving two there.
        insert("m4", course = " ", type = "experience", imp = 3, created = 10, review = 5, reviewed = 2)
        openFromMemory("查看看板")
        waitText("学习看板 · 4")
        // 均重要度 15/4 = 3.75
        listOf("总记忆", "待复习", "复习计划", "均重要度", "3.8", "新增 2 条 · 复习 2 次").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        val d = vm.dashboard.value
        assertEquals(listOf(4, 2, 3, 4), listOf(d.total, d.due, d.inPlan, d.activeDays))
        assertEquals(listOf(CountItem("数学", 2), CountItem("未归类", 2)), d.byCourse)
        // Two facts, one decision, one experience, and one bucket with zero for a type that has no
        // rows.
        assertEquals(listOf(2, 0, 1, 1), d.byType.map { it.count })
        // 105 days, that is fifteen weeks, ending with today. The last entry's date is the first
        // ten characters of today's ISO string.
        assertEquals(105, d.heat.size)
        assertEquals(iso(0).take(10) to 1, d.heat.last().date to d.heat.last().count)
    }
}
