/*
 * Wraps upstream so that every list it emits passes through DueReviewCollector before it reaches
 * the caller's collector. Each collect call collects upstream again.
 */
package com.elvevik.memoryloop.ui

import com.elvevik.memoryloop.data.MemoryEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DueReviewFlow(private val upstream: Flow<List<MemoryEntity>>, private val model: MemoryViewModel) : Flow<List<MemoryEntity>> {
    override suspend fun collect(collector: FlowCollector<List<MemoryEntity>>) = upstream.collect(DueReviewCollector(collector, model))
}
