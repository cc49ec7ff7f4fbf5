/*
 * Forwards only memories that are already due, meaning reviewAt is set and not later than
 * model.repo.nowIso().
 */
package com.elvevik.memoryloop.ui

import com.elvevik.memoryloop.data.MemoryEntity

import kotlinx.coroutines.flow.FlowCollector

class DueReviewCollector(private val collector: FlowCollector<List<MemoryEntity>>, private val model: MemoryViewModel) : FlowCollector<List<MemoryEntity>> {
    override suspend fun emit(value: List<MemoryEntity>) {
        // The string comparison is inclusive, so a reviewAt equal to now counts as due. A null
        // reviewAt is always excluded.
        collector.emit(value.filter { it.reviewAt != null && it.reviewAt!! <= model.repo.nowIso() })
    }
}
