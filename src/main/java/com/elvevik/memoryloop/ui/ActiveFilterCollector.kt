package com.elvevik.memoryloop.ui

import com.elvevik.memoryloop.data.MemoryEntity

import kotlinx.coroutines.flow.FlowCollector

/**
 * The time is read on each emission, so a memory that comes due shows up only when upstream emits
 * again.
 */
class ActiveFilterCollector(private val collector: FlowCollector<List<MemoryEntity>>, private val model: MemoryViewModel) : FlowCollector<List<MemoryEntity>> {
    override suspend fun emit(value: List<MemoryEntity>) {
        // Keeps memories of importance 4 or more, and any memory already due for review
        collector.emit(value.filter { !(it.importance < 4 && (it.reviewAt == null || it.reviewAt!! > model.repo.nowIso())) })
    }
}
