/*
 * Adds one memory through model.repo with the given fields, passing semester and course as named
 * arguments, and then sets a confirmation toast.
 */
package com.elvevik.memoryloop.ui

internal class AddMemoryAction(private val content: String, private val type: String, private val keywords: String?, private val importance: Int, private val semester: String?, private val course: String?, private val model: MemoryViewModel) {
    suspend fun execute() {
        // Blank or whitespace-only content is dropped silently, with no toast.
        if (content.isBlank()) return
        model.repo.addMemory(content, type, keywords, importance, semester = semester, course = course)
        model._toast.value = "已新增记忆"
    }
}
