/*
 * Drives the real chat screen against a MockWebServer set as the API base URL, then checks both
 * the UI and the Room tables. Replies are streamed as SSE events built by sse. The second response
 * of a turn is a plain JSON completion whose content is the memory list the turn should extract.
 * MockWebServer answers in enqueue order, so responses are queued in the order the app sends its
 * requests.
 */
package com.elvevik.memoryloop

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.data.SessionEntity
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** 对话页（任务 3、4）：真实的页面、ChatViewModel 与仓库，MockWebServer 充当对话接口。 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatScreenTest {
    /**
     * Kept as a field so the tests can reach clean.app for settings, the database and the archive
     * directory.
     */
    private val clean = CleanState()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(clean).around(compose)
    private val server = MockWebServer()
    /**
     * A getter, so clean.app is looked up at each use rather than when the test instance is built.
     */
    private val db get() = clean.app.database

    @Before fun setUp() {
        runBlocking {
            // JUnit runs this after the rules have started the activity. It points the app at the
            // server's /v1 URL and sets a key.
            clean.app.settingsRepo.setBaseUrl(server.url("/v1").toString())
            clean.app.settingsRepo.setApiKey("test-key")
        }
    }

    @After fun tearDown() = server.shutdown()

    /**
     * Example: sseLine("{\"content\":\"hi\"}") gives data:
     * {"choices":[{"delta":{"content":"hi"}}]} followed by a blank line.
     */
    private fun sseLine(delta: String) = "data: {\"choices\":[{\"delta\":$delta}]}\n\n"
    /**
     * Joins one event per delta and ends with the [DONE] line.
     */
    private fun sse(vararg deltas: String) = MockResponse().setHeader("Content-Type", "text/event-stream")
        .setBody(deltas.joinToString("") { sseLine(it) } + "data: [DONE]\n\n")
    /**
     * Builds a non-streaming body with choices[0].message.content set to the given text.
     */
    private fun answer(content: String) = MockResponse().setBody(JSONObject().put("choices",
        JSONArray().put(JSONObject().put("message", JSONObject().put("content", content)))).toString())

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }
    /**
     * fetchSemanticsNodes returns an empty list when nothing matches, so shown can be polled
     * inside waitUntil.
     */
    private fun shown(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(10_000) { shown(m) }
    private fun waitText(t: String) = waitFor(hasText(t, substring = true))
    // Room 的挂起调用回到主线程继续：等待时让主线程跑起来
    private fun waitDb(ms: Long = 10_000, done: () -> Boolean) = compose.waitUntil(ms) { compose.waitForIdle(); done() }
    private fun stored(sid: String) = runBlocking { db.messageDao().listBySession(sid) }
    private fun drawerItem(title: String) = compose.onNode(hasText(title) and hasClickAction())

    @Test
    fun turnStreamsStoresAndClosesTheLoopThenRecallsTheMemory() {
        val q = "我在准备数据库期末考试，下周三考，请帮我列个复习计划"
        // The first turn uses two responses: a stream with one reasoning delta and two content
        // deltas, then a completion holding one extracted memory.
        server.enqueue(sse("""{"reasoning_content":"先想想"}""", """{"content":"好的，"}""", """{"content":"祝你考试顺利"}"""))
        server.enqueue(answer("""[{"type":"fact","content":"用户在准备数据库期末考试","keywords":"数据库,考试","importance":4}]"""))
        send(q)
        waitText("已归档 · 新提炼 1 条记忆")
        compose.onNodeWithText(q).assertExists()
        compose.onNodeWithText("好的，祝你考试顺利").assertExists()
        val session = runBlocking { db.sessionDao().listAll().single() }
        // The session title is the first 20 characters of the first question.
        assertEquals(q.take(20), session.title)
        // The assistant row stores the joined content deltas, with the reasoning delta kept
        // separately; the user row has no reasoning.
        assertEquals(listOf(Triple("user", q, null), Triple("assistant", "好的，祝你考试顺利", "先想想")),
            stored(session.id).map { Triple(it.role, it.content, it.reasoning) })
        // takeRequest returns requests in arrival order. The first is the streaming chat call, and
        // the second carries the question in its body.
        assertTrue(JSONObject(server.takeRequest().body.readUtf8()).getBoolean("stream"))
        assertTrue(server.takeRequest().body.readUtf8().contains(q))

        // 下一句命中刚提炼的记忆：横幅报注入条数，请求的 system 提示里带着这条记忆，历史也在
        server.enqueue(sse("""{"content":"先复习关系代数"}"""))
        server.enqueue(answer("[]"))
        send("数据库考试怎么复习")
        waitText("已注入 1 条长期记忆")
        waitText("已归档 · 无新记忆")
        val msgs = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("messages")
        // Four messages: the system prompt, the earlier user and assistant pair, and the new
        // question.
        assertEquals(4, msgs.length())
        val system = msgs.getJSONObject(0)
        assertEquals("system", system.getString("role"))
        assertTrue(system.getString("content").contains("- 用户在准备数据库期末考试"))
    }

    @Test
    fun serverErrorShowsAnErrorBarThatCloses() {
        // Only one response is queued. requestCount 1 below shows that no further request followed
        // the error.
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        send("你好")
        waitText("HTTP 500：服务端出错，请稍后再试（boom）")
        compose.onNodeWithText("关闭").performClick()
        compose.waitUntil(10_000) { !shown(hasText("HTTP 500", substring = true)) }
        val sid = runBlocking { db.sessionDao().listAll().single().id }
        assertEquals(listOf("user"), stored(sid).map { it.role })
        // The failed turn leaves no archive row for the session.
        assertNull(runBlocking { db.archiveDao().get(sid) })
        assertEquals(1, server.requestCount)
    }

    @Test
    fun stopEndsARunningReplyWithoutStoringIt() {
        val head = sseLine("""{"content":"第一段"}""")
        // throttleBody releases one event's worth of bytes per second. The first delta arrives at
        // once, and the rest follows over the next seconds, which leaves time to press Stop.
        server.enqueue(sse("""{"content":"第一段"}""", """{"content":"第二段"}""")
            .throttleBody(head.toByteArray().size.toLong(), 1, TimeUnit.SECONDS))
        send("讲个长故事")
        waitText("第一段")
        compose.onNodeWithText("停止").performClick()
        waitFor(hasContentDescription("发送"))
        val sid = runBlocking { db.sessionDao().listAll().single().id }
        // 回复体再过两秒才发完：给一个没停下的发送足够时间去存它
        runCatching { waitDb(4_000) { stored(sid).size > 1 } }
        // Only the user row remains, and the partial reply is gone from the screen.
        assertEquals(listOf("user"), stored(sid).map { it.role })
        assertFalse(shown(hasText("第一段", substring = true)))
    }

    @Test
    fun drawerSelectsStartsNewAndDeletesSessions() {
        // A real file on disk lets the check below confirm that deleting the session also removes
        // its archive file.
        val archive = File(clean.app.memoryRepo.archiveDir, "a.md").apply { writeText("# 旧会话甲") }
        runBlocking {
            // The index makes the timestamps differ, so session a is the older one.
            listOf("a" to "旧会话甲", "b" to "会话乙").forEachIndexed { i, (id, title) ->
                val t = "2024-01-0${i + 1}T00:00:00.000Z"
                db.sessionDao().upsert(SessionEntity(id, title, "m", t, t))
                db.messageDao().insert(MessageEntity(sessionId = id, role = "user", content = "${title}的问题", createdAt = t))
            }
            db.archiveDao().upsert(ArchiveEntity("a", archive.absolutePath, 1, 0, "2024-01-01T00:00:00.000Z"))
        }
        compose.onNodeWithContentDescription("会话列表").performClick()
        waitFor(hasText("会话乙") and hasClickAction())
        drawerItem("旧会话甲").performClick()
        waitText("旧会话甲的问题")

        compose.onNodeWithContentDescription("会话列表").performClick()
        drawerItem("新对话").performClick()
        waitText("说点什么")
        assertFalse(shown(hasText("旧会话甲的问题")))

        compose.onNodeWithContentDescription("会话列表").performClick()
        // hasAnyAncestor scopes the delete icon to the row titled 旧会话甲, since every row has one.
        compose.onNode(hasContentDescription("删除会话") and hasAnyAncestor(hasText("旧会话甲"))).performClick()
        // Deletion finishes off the main thread, so this polls the database while letting the main
        // thread run.
        waitDb { runBlocking { db.sessionDao().get("a") } == null }
        assertTrue(stored("a").isEmpty())
        assertNull(runBlocking { db.archiveDao().get("a") })
        assertFalse(archive.exists())
        assertEquals(1, stored("b").size)
        // Waits for the deleted row to leave the drawer before selecting the remaining session.
        compose.waitUntil(10_000) { !shown(hasText("旧会话甲")) }
        drawerItem("会话乙").performClick()
        waitText("会话乙的问题")
    }
}
