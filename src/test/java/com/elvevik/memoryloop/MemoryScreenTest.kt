/*
 * Walks the memory tab through the real activity, view model and repository. It covers onboarding,
 * adding, searching, filtering, editing and deleting, the review queue, crunch-list exports, and
 * distilling an archived chat against a MockWebServer. It also checks the links out to the graph,
 * dashboard and conversation. Data is seeded through the repository or DAOs, and the UI is driven
 * by visible text and content descriptions. Results are checked both on screen and in the
 * database. Waits poll for up to five seconds because writes and toasts complete asynchronously.
 */
package com.elvevik.memoryloop

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.data.SessionEntity
import com.elvevik.memoryloop.data.dataStore
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** 记忆页（任务 2、5、6、7、8）：经真实的页面、ViewModel 与仓库走一遍。 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class MemoryScreenTest {
    private val clean = CleanState()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(clean).around(compose)
    private val repo get() = clean.app.memoryRepo
    private val db get() = clean.app.database
    /**
     * A timestamp long past, so a memory whose reviewAt is t0 is due.
     */
    private val t0 = "2024-01-01T00:00:00.000Z"

    /**
     * Builds a fact memory with no session, keywords, semester or course. A null reviewAt leaves
     * it unscheduled.
     */
    private fun mem(id: String, content: String, imp: Int, reviewAt: String?, count: Int = 0) =
        MemoryEntity(id, null, "fact", content, null, imp, 0, t0, t0, reviewAt, count, null, null, null)
    private fun all() = runBlocking { db.memoryDao().listAll() }
    private fun get(id: String) = runBlocking { db.memoryDao().get(id)!! }
    /**
     * A presence check that does not throw. With sub set, the text only has to appear inside a
     * node's text.
     */
    private fun shown(t: String, sub: Boolean = false) =
        compose.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String, sub: Boolean = false) = compose.waitUntil(5000) { shown(t, sub) }
    /**
     * waitForIdle inside the condition lets the main looper run, so a toast posted from a
     * coroutine is recorded before the latest toast text is compared.
     */
    private fun waitToast(t: String) = compose.waitUntil(5000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == t }
    private fun click(t: String) = compose.onNodeWithText(t).performClick()
    /**
     * Finds an editable field by its label, which appears among the node's text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Joins every text fragment of the first node containing part, so a whole exported document
     * can be read out of its dialog.
     */
    private fun textOf(part: String) = compose.onNode(hasText(part, substring = true)).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString("")
    /**
     * Marking onboarding done first keeps the welcome guide from covering the list.
     */
    private fun memoryScreen() { runBlocking { clean.app.settingsRepo.setOnboarded() }; click("记忆") }
    private fun recreate() { compose.activityRule.scenario.recreate(); compose.waitForIdle() }
    /**
     * Passes when iso lies within two minutes of now plus the given days. The actual value is the
     * failure message.
     */
    private fun assertNear(iso: String?, days: Long) = assertTrue(iso,
        Duration.between(Instant.now().plus(Duration.ofDays(days)), Instant.parse(iso)).abs() < Duration.ofMinutes(2))

    @Test
    fun firstRunSkipOrImportIsAskedOnlyOnce() {
        click("记忆")
        click("跳过")
        waitToast("已跳过引导")
        // Skipping must persist: after the activity is recreated, the guide stays away and the
        // empty list is shown.
        recreate()
        compose.onNodeWithText("记忆 · 0").assertExists()
        compose.onNodeWithText("欢迎使用记忆闭环").assertDoesNotExist()
        // 未引导的状态回来：这回导入示例
        runBlocking { clean.app.dataStore.edit { it.clear() } }
        // Clearing the DataStore while the screen is live brings the guide back, without
        // recreating the activity.
        waitText("欢迎使用记忆闭环")
        click("导入示例记忆")
        waitToast("已导入示例记忆，开整！")
        waitText("记忆 · 4")
        // The sample import adds four memories spread over three courses.
        assertEquals(setOf("数据库", "管理信息系统", "数据分析"), all().map { it.course }.toSet())
        recreate()
        compose.onNodeWithText("欢迎使用记忆闭环").assertDoesNotExist()
        compose.onNodeWithText("记忆 · 4").assertExists()
    }

    @Test
    fun memoriesAreAddedSearchedFilteredEditedAndDeleted() {
        runBlocking {
            repo.addMemory("范式消除异常", "fact", course = "数据库")
            repo.addMemory("偏好用纸笔复习", "preference", course = "数据库")
        }
        memoryScreen()
        waitText("记忆 · 2")
        // 空内容什么也不加
        compose.onNodeWithContentDescription("新增记忆").performClick()
        click("保存")
        compose.onNodeWithContentDescription("新增记忆").performClick()
        field("内容").performTextInput("决定先刷真题")
        // The type chip is matched only inside the dialog, because the list screen has a filter
        // chip with the same label.
        compose.onNode(hasText("决策") and hasAnyAncestor(isDialog())).performClick()
        field("课程").performTextInput("操作系统")
        click("保存")
        waitToast("已新增记忆")
        waitText("记忆 · 3")
        assertEquals(listOf("decision" to "操作系统"), all().filter { it.content == "决定先刷真题" }.map { it.type to it.course })
        // Still three rows, so the earlier save with empty content inserted nothing.
        assertEquals(3, all().size)

        field("搜索记忆").performTextInput("真题")
        assertTrue(shown("决定先刷真题") && !shown("范式消除异常"))
        field("搜索记忆").performTextClearance()
        // After the search is cleared, type and course chips combine. The preference type with an
        // unrelated course matches nothing, and switching to the right course leaves only the
        // preference row.
        click("偏好")
        click("操作系统")
        waitText("没有符合条件的记忆")
        click("数据库")
        assertTrue(shown("偏好用纸笔复习") && !shown("范式消除异常") && !shown("决定先刷真题"))

        // Only one row is visible now, so the single edit and delete icons belong to it.
        val id = all().single { it.type == "preference" }.id
        compose.onNodeWithContentDescription("编辑").performClick()
        field("内容").performTextClearance()
        field("内容").performTextInput("偏好用卡片复习")
        click("保存")
        waitToast("已保存")
        assertEquals("偏好用卡片复习", get(id).content)

        compose.onNodeWithContentDescription("删除").performClick()
        click("确认删除")
        waitToast("已删除")
        // The deletion reaches the database asynchronously, so the row count is polled.
        compose.waitUntil(5000) { all().size == 2 }
        assertTrue(all().none { it.id == id })
        compose.onNodeWithText("确认删除").assertDoesNotExist()
    }

    @Test
    fun dueMemoriesAreReviewedOrSnoozedAndLeaveTheQueue() {
        runBlocking {
            // r1 and r2 are due because their reviewAt lies in the past, while r3's far-future
            // date keeps it out of the queue. r1 already has three reviews, so its next interval
            // comes from the fourth step.
            db.memoryDao().insert(mem("r1", "复习一", 3, t0, count = 3))
            db.memoryDao().insert(mem("r2", "复习二", 3, "2024-01-02T00:00:00.000Z"))
            db.memoryDao().insert(mem("r3", "未到期", 3, "2999-01-01T00:00:00.000Z"))
        }
        memoryScreen()
        waitText("待复习 2 条")
        click("开始复习")
        // The review screen shows one card at a time, starting with r1.
        assertTrue(shown("复习 · 2") && shown("还剩 2 条") && shown("复习一") && !shown("复习二"))
        click("已复习")
        waitText("还剩 1 条")
        // 第 4 次复习：SRS 表里的 7 天
        with(get("r1")) { assertNear(reviewAt, 7); assertEquals(4, reviewCount); assertTrue(lastReviewedAt != null) }
        // Snoozing moves reviewAt one day ahead without counting as a review, so the count and the
        // last-reviewed time stay unchanged.
        click("推迟一天")
        waitText("到期的记忆都复习完了")
        with(get("r2")) { assertNear(reviewAt, 1); assertEquals(0, reviewCount); assertEquals(null, lastReviewedAt) }
        click("结束复习")
        waitText("记忆 · 3")
        // With nothing due, the due banner disappears from the list.
        assertTrue(!shown("待复习", sub = true))
    }

    @Test
    fun crunchListExportsMarkdownAndAnki() {
        runBlocking {
            // Four memories, and d has importance 1 but is due at t0. Only three make the crunch
            // list: the importance-2 card that is not due is left out. The list is ordered with
            // the higher-importance cards before the due one.
            repo.addMemory("乙卡", "experience", importance = 4)
            repo.addMemory("甲卡", "fact", "范式", 5, semester = "大二下", course = "数据库")
            repo.addMemory("丙卡", importance = 2)
            db.memoryDao().insert(mem("d", "丁卡", 1, t0))
        }
        memoryScreen()
        waitText("记忆 · 4")
        click("打开清单")
        waitText("突击清单 · 3")
        click("导出 Markdown")
        waitToast("已生成 Markdown 突击清单")
        val md = textOf("# 考前突击清单")
        // Items are numbered and labelled with their type. Keyword and semester/course lines
        // appear only when those fields are set.
        assertTrue(md, md.contains("1. [事实] 甲卡\n   - 关键词: 范式\n   - 归类: 大二下 / 数据库\n2. [经验] 乙卡\n3. [事实] 丁卡\n"))
        assertTrue(shown("Markdown 导出") && !md.contains("丙卡"))
        click("关闭")
        click("导出 Anki")
        waitToast("已生成 Anki 突击清单")
        // Tab-separated: the front is the content, and the back is the type label followed by
        // keywords and classification when present.
        assertEquals("甲卡\t[事实] 范式 大二下 / 数据库\n乙卡\t[经验]\n丁卡\t[事实]\n", textOf("甲卡\t"))
    }

    /**
     * Creates session s1 with one user message and one assistant message, which is why two
     * messages are later reported as distilled.
     */
    private fun chatSession(text: String) = runBlocking {
        db.sessionDao().upsert(SessionEntity("s1", "喝茶闲聊", "m", t0, t0))
        db.messageDao().insert(MessageEntity(sessionId = "s1", role = "user", content = text, createdAt = t0))
        db.messageDao().insert(MessageEntity(sessionId = "s1", role = "assistant", content = "记下了", createdAt = t0))
    }

    @Test
    fun archivedChatIsReadAndDistilledOnce() = MockWebServer().use { server ->
        val reply = """[{"type":"preference","content":"用户爱喝乌龙茶","keywords":"茶","importance":4}]"""
        // The distillation result is a JSON array placed as the message content of a
        // chat-completion response. quote turns it into an escaped JSON string literal.
        server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"content":${org.json.JSONObject.quote(reply)}}}]}"""))
        chatSession("我最爱乌龙茶")
        runBlocking {
            // The base URL points at the local server, and a key is set before archiving, so the
            // later distillation can reach it.
            clean.app.settingsRepo.setBaseUrl(server.url("/v1").toString())
            clean.app.settingsRepo.setApiKey("k")
            repo.archiveSession("s1")
        }
        memoryScreen()
        click("归档")
        waitText("喝茶闲聊")
        click("查看")
        waitText("我最爱乌龙茶", sub = true)
        click("关闭")
        click("提炼")
        waitToast("新增 1 条记忆")
        // The distilled memory carries s1 as its sessionId.
        assertEquals(listOf(Triple("用户爱喝乌龙茶", "preference", "s1")), all().map { Triple(it.content, it.type, it.sessionId) })
        assertEquals("/v1/chat/completions", server.takeRequest().path)
        waitText("已提炼 2 条", sub = true)
        // 已提炼过的消息不再发给模型
        click("提炼")
        waitToast("没有新消息")
        // Only one request reached the server, so the second attempt returned before calling the
        // model.
        assertEquals(1, server.requestCount)
    }

    /**
     * Depth-first search of the view tree that returns the first WebView, or null.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test
    fun cardsOpenGraphDashboardConversationAndRoutesOpenDialogs() {
        chatSession("对话里的那句话")
        val id = runBlocking {
            // One memory linked to s1 and one without a session. Only the second id is kept, for
            // the edit route.
            repo.addMemory("来自对话的记忆", sessionId = "s1")
            repo.addMemory("手动记忆").id
        }
        memoryScreen()
        waitText("记忆 · 2")
        click("查看图谱")
        waitText("知识图谱 · ", sub = true)
        // create=1：图谱的新增节点
        compose.onNodeWithContentDescription("新增节点").performClick()
        waitText("新增记忆")
        click("取消")
        // Cancelling is not enough: a back press is still needed before the graph title shows
        // again.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitText("知识图谱 · ", sub = true)
        compose.waitForIdle()
        // edit=<id>：页面经桥接对象打开编辑
        val bridge = shadowOf(webView(compose.activity.window.decorView)!!).getJavascriptInterface("Android")
        // The bridge is reached by reflection here, calling its editMemory method with the stored
        // id.
        bridge.javaClass.getMethod("editMemory", String::class.java).invoke(bridge, id)
        waitText("编辑记忆")
        compose.onNode(hasSetTextAction() and hasText("手动记忆")).assertExists()
        click("取消")
        // Each entry card goes to its destination. The conversation link selects the chat tab and
        // shows s1's message.
        click("记忆")
        click("查看看板")
        waitText("学习看板 · 2")
        click("记忆")
        click("查看对话")
        waitText("对话里的那句话")
        compose.onNode(hasText("对话") and isSelected()).assertExists()
    }
}
