package com.elvevik.memoryloop.llm

import com.elvevik.memoryloop.data.AppSettings
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * OpenAI 兼容的对话接口客户端：POST {baseUrl}/chat/completions，API Key 作 Bearer token。
 * 出错时不抛异常：流式给 StreamEvent.Failed，单次请求给 Result.failure，消息都是用户能照着改的中文。
 */
class LlmClient {

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        // 明文 HTTP 只放行本机
        val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "::1")
    }

    // 全应用共用一个 OkHttpClient；读超时放宽，流式回复的两段之间可能停很久（思考模型）。
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** 配置不可用、HTTP 出错等，message 直接给用户看。 */
    private class LlmException(override val message: String) : Exception(message)

    /** 流式对话：逐段发出 Reasoning / Text 增量，正常结束发 Done，出错以 Failed 结束。 */
    fun streamChat(cfg: AppSettings, messages: List<ChatMessage>): Flow<StreamEvent> = flow {
        val request = try {
            buildRequest(cfg, cfg.model, messages, stream = true)
        } catch (e: LlmException) {
            emit(StreamEvent.Failed(e.message)); return@flow
        }
        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            emit(StreamEvent.Failed(netError(e))); return@flow
        }
        response.use { resp ->
            if (!resp.isSuccessful) {
                val raw = try { resp.body?.string().orEmpty() } catch (e: IOException) { "" }
                emit(StreamEvent.Failed(httpError(resp.code, raw))); return@flow
            }
            val source = resp.body?.source() ?: return@use
            // SSE：每行 "data: {...}"，"data: [DONE]" 结束；其他行（空行、注释、event:）跳过
            while (true) {
                val line = try { source.readUtf8Line() } catch (e: IOException) {
                    emit(StreamEvent.Failed(netError(e))); return@flow
                } ?: break
                if (!line.startsWith("data:")) continue
                val data = line.substring(5).trim()
                if (data == "[DONE]") break
                val delta = parseOrNull(data)?.optJSONArray("choices")?.optJSONObject(0)
                    ?.optJSONObject("delta") ?: continue
                delta.text("reasoning_content")?.let { emit(StreamEvent.Reasoning(it)) }
                delta.text("content")?.let { emit(StreamEvent.Text(it)) }
            }
        }
        emit(StreamEvent.Done)
    }.flowOn(Dispatchers.IO)

    /** 单次（非流式）请求：system + user 两条消息，返回 choices[0].message.content。 */
    suspend fun complete(cfg: AppSettings, systemPrompt: String, userPrompt: String, model: String): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val messages = listOf(ChatMessage("system", systemPrompt), ChatMessage("user", userPrompt))
                http.newCall(buildRequest(cfg, model, messages, stream = false)).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) throw LlmException(httpError(resp.code, raw))
                    val content = JSONObject(raw).optJSONArray("choices")?.optJSONObject(0)
                        ?.optJSONObject("message")?.text("content")
                        ?: throw LlmException("模型回复为空（响应里没有 choices[0].message.content）")
                    Result.success(content)
                }
            } catch (e: LlmException) {
                Result.failure<String>(e)
            } catch (e: IOException) {
                Result.failure<String>(IOException(netError(e), e))
            } catch (e: JSONException) {
                Result.failure<String>(LlmException("响应不是合法的 JSON，请检查 Base URL 是否指向对话接口"))
            }
        }

    private fun buildRequest(cfg: AppSettings, model: String, messages: List<ChatMessage>, stream: Boolean): Request {
        if (!cfg.ready) throw LlmException("请先在设置中填写 Base URL 和 API Key")
        val url = (cfg.baseUrl.trim().trimEnd('/') + "/chat/completions").toHttpUrlOrNull()
            ?: throw LlmException("Base URL 格式不对：${cfg.baseUrl.trim()}（应形如 https://api.deepseek.com/v1）")
        // 设置页承诺：强制拒绝明文 HTTP（除 localhost）
        if (!url.isHttps && url.host !in LOCAL_HOSTS) {
            throw LlmException("已拒绝明文 HTTP：Base URL 请改用 https://（仅本机 localhost 可用 http://）")
        }
        val body = JSONObject()
            .put("model", model)
            .put("stream", stream)
            .put("messages", JSONArray().apply {
                messages.forEach { put(JSONObject().put("role", it.role).put("content", it.content)) }
            })
        return try {
            Request.Builder().url(url)
                .header("Authorization", "Bearer ${cfg.apiKey.trim()}")
                .post(body.toString().toRequestBody(JSON))
                .build()
        } catch (e: IllegalArgumentException) {
            // OkHttp 拒绝请求头里的换行、中文等字符
            throw LlmException("API Key 含有非法字符，请重新填写")
        }
    }

    private fun httpError(code: Int, body: String): String {
        val hint = when (code) {
            401, 403 -> "API Key 无效或无权限，请检查 API Key"
            404 -> "接口或模型不存在，请检查 Base URL 和模型名"
            429 -> "请求太频繁或额度不足，请稍后再试"
            in 500..599 -> "服务端出错，请稍后再试"
            else -> "请检查设置"
        }
        val detail = body.trim().take(200)
        return "HTTP $code：$hint" + if (detail.isEmpty()) "" else "（$detail）"
    }

    private fun netError(e: IOException) =
        "网络连接失败（${e.message ?: e.javaClass.simpleName}），请检查网络和 Base URL"

    private fun parseOrNull(data: String): JSONObject? =
        try { JSONObject(data) } catch (e: JSONException) { null }

    // org.json 的 optString 会把 JSON null 变成 "null"，所以先判 isNull；空串也当没有
    private fun JSONObject.text(name: String): String? =
        if (isNull(name)) null else optString(name).ifEmpty { null }
}
