package com.elvevik.memoryloop.llm

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvevik.memoryloop.CleanState
import com.elvevik.memoryloop.data.AppSettings
import java.net.InetAddress
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** 真实的 LlmClient 对 MockWebServer（127.0.0.1）：流式增量、HTTP 出错、拒绝明文、单次请求。 */
@RunWith(AndroidJUnit4::class)
class LlmClientTest {
    @get:Rule val clean = CleanState()
    /**
     * Bound to the loopback address, so the client's plain-HTTP check treats it as local. Port 0
     * lets the system pick a free port.
     */
    @get:Rule val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val llm get() = clean.app.llmClient

    /**
     * The key has spaces around it, and the Authorization assertion shows the client trims them.
     * The base URL ends with a slash, yet the request path has no double slash.
     */
    private fun cfg(url: String = "http://127.0.0.1:${server.port}/v1/") =
        AppSettings(url, " sk-test ", "chat-m", "distill-m", "", true, true, true, true, 8)

    /**
     * Collects the whole flow into a list, so a test sees every event in emission order.
     */
    private fun stream(url: String = cfg().baseUrl) =
        runBlocking { llm.streamChat(cfg(url), listOf(ChatMessage("user", "你好"))).toList() }

    @Test
    fun streamEmitsReasoningAndTextDeltasInOrderThenDone() {
        // The body mixes lines the parser must skip: a blank line, a comment line starting with a
        // colon, a null reasoning field and a data line that is not JSON. It also has an event
        // after [DONE] that must not be emitted.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
            """data: {"choices":[{"delta":{"reasoning_content":"想一想"}}]}
              |
              |: keep-alive
              |data: {"choices":[{"delta":{"reasoning_content":null,"content":"你"}}]}
              |data: 不是 JSON
              |data: {"choices":[{"delta":{"content":"好"}}]}
              |
              |data: [DONE]
              |data: {"choices":[{"delta":{"content":"多余"}}]}
              |""".trimMargin()))
        assertEquals(
            listOf(StreamEvent.Reasoning("想一想"), StreamEvent.Text("你"), StreamEvent.Text("好"), StreamEvent.Done),
            stream(),
        )
        val req = server.takeRequest()
        assertEquals("/v1/chat/completions", req.path)
        assertEquals("Bearer sk-test", req.getHeader("Authorization"))
        val body = JSONObject(req.body.readUtf8())
        assertEquals(true, body.getBoolean("stream"))
        assertEquals("chat-m", body.getString("model"))
        assertEquals("你好", body.getJSONArray("messages").getJSONObject(0).getString("content"))
    }

    @Test
    fun streamFailuresEndInFailedWithoutThrowing() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("{\"error\":\"bad key\"}"))
        // single() proves an HTTP error yields exactly one Failed event and no exception.
        val http = stream().single() as StreamEvent.Failed
        assertTrue(http.message, "HTTP 401" in http.message && "bad key" in http.message)
        // 明文 HTTP 到非本机：发请求前就拒绝（不会去解析 example.com）
        val plain = stream("http://example.com/v1").single() as StreamEvent.Failed
        assertTrue(plain.message, "已拒绝明文 HTTP" in plain.message)
        // The count stays at one, so the rejected URL never produced a request.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun completeReturnsContentOrFailure() {
        // Three replies, used in order: a success, an HTTP 500, then a 200 response whose body is
        // not JSON.
        server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"content":"提炼结果"}}]}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        server.enqueue(MockResponse().setBody("<html>"))
        val ok = runBlocking { llm.complete(cfg(), "系统", "用户", "distill-m") }
        assertEquals("提炼结果", ok.getOrThrow())
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(false, body.getBoolean("stream"))
        assertEquals("distill-m", body.getString("model"))
        assertEquals("system", body.getJSONArray("messages").getJSONObject(0).getString("role"))
        // Failures come back as a failed Result whose exception message names the cause.
        for (expected in listOf("HTTP 500", "不是合法的 JSON")) {
            val r = runBlocking { llm.complete(cfg(), "系统", "用户", "distill-m") }
            assertTrue(r.exceptionOrNull()?.message.orEmpty(), expected in r.exceptionOrNull()?.message.orEmpty())
        }
    }
}
