package com.elvevik.memoryloop.data

/**
 * 知识图谱关系的人工覆盖。
 * manual=手动添加的边，removed=删除的边。
 */
data class GraphOverrides(
    val manual: Set<String> = emptySet(),
    val removed: Set<String> = emptySet(),
)
