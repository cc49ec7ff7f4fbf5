/*
 * Stores a manual edge between a and b in settingsRepo, then sets a toast. Identical endpoints
 * return early, with no edge and no toast.
 */
package com.elvevik.memoryloop.ui

internal class AddManualEdgeAction(private val a: String, private val b: String, private val model: MemoryViewModel) {
    suspend fun execute() {
        if (a == b) return
        model.settingsRepo.addManualEdge(a, b)
        model._toast.value = "已添加连线"
    }
}
