/*
 * Looks up a session by id and passes its title to onResult.
 */
package com.elvevik.memoryloop.ui

internal class SessionTitleAction(private val sessionId: String, private val onResult: (String) -> Unit, private val model: MemoryViewModel) {
    suspend fun execute() {
        val s = model.db.sessionDao().get(sessionId)
        // A missing session or a null title falls back to the first 8 characters of the id, or the
        // whole id if it is shorter.
        onResult(s?.title ?: sessionId.take(8))
    }
}
