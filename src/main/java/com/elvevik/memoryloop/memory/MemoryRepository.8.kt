package com.elvevik.memoryloop.memory

import com.elvevik.memoryloop.data.MemoryEntity

class MemoryRepository {

    /**
     * A blank existing-memory string is replaced by a placeholder, and trim() drops the leading
     * newline, so the prompt opens on the instruction line.
     */
    companion object {

        /** 构造记忆提炼提示词：从对话中提取值得长期记住的信息，要求输出 JSON 数组 */
        private fun distillPrompt(existing: String, convText: String): String = (
            "\n你是一个记忆提炼引擎。请从下面这段对话中提取值得长期记住的信息，输出 JSON 数组。\n\n" +
                "要求：\n" +
                "1. 只提取有跨会话价值的信息：用户的事实/背景、偏好/习惯、做出的决策、解决问题的经验教训。\n" +
                "2. 忽略寒暄、一次性的临时信息、与用户无关的通用知识。\n" +
                "3. 每条记忆独立完整，不依赖上下文即可理解（用第三人称\"用户\"指代）。\n" +
                "4. 若对话没有值得记忆的内容，输出空数组 []。\n" +
                "5. 不要与已有记忆重复。\n\n" +
                "已有记忆（勿重复提取）：\n" +
                "${existing.ifBlank { "（暂无）" }}" +
                "\n\n对话内容：\n" + convText +
                "\n\n输出格式（严格 JSON，不要任何其他文字）：\n" +
                "[{\"type\":\"fact|preference|decision|experience\",\"content\":\"记忆内容\",\"keywords\":\"关键词1,关键词2\",\"importance\":1-5}]\n"
            ).trim()
    }

    /**
     * skipped defaults to null, so a result built from a count alone carries no skip text.
     */
    data class DistillResult(val added: Int, val skipped: String? = null)

    data class Recall(val prompt: String, val memories: List<MemoryEntity>)

    private data class SeedItem(
        val content: String, val type: String, val semester: String, val course: String, val keywords: String
    )
}
