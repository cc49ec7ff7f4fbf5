package com.elvevik.memoryloop.data

/** 记忆类型。 */
object MemoryType {
    val ALL = listOf("fact", "preference", "decision", "experience")

    /** 中文标签；未知类型原样返回。 */
    fun label(type: String): String = when (type) {
        "fact" -> "事实"
        "preference" -> "偏好"
        "decision" -> "决策"
        "experience" -> "经验"
        else -> type
    }
}
