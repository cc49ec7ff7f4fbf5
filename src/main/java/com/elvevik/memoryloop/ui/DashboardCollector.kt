/*
 * Maps each emitted memory list to DashboardData through model.buildDashboard and forwards it.
 * Each upstream list yields exactly one dashboard.
 */
package com.elvevik.memoryloop.ui

import com.elvevik.memoryloop.data.MemoryEntity

import kotlinx.coroutines.flow.FlowCollector

class DashboardCollector(private val collector: FlowCollector<DashboardData>, private val model: MemoryViewModel) : FlowCollector<List<MemoryEntity>> {
    override suspend fun emit(value: List<MemoryEntity>) {
        collector.emit(model.buildDashboard(value))
    }
}
