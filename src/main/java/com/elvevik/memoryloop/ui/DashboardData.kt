/*
 * Immutable dashboard aggregate whose counts default to zero and lists to empty, so a default
 * instance is a valid empty dashboard.
 */
package com.elvevik.memoryloop.ui

/** 仪表盘聚合数据。 */
data class DashboardData(
    val total: Int = 0,
    val due: Int = 0,
    val inPlan: Int = 0,
    val avgImportance: Float = 0f,
    val byType: List<CountItem> = emptyList(),
    val byCourse: List<CountItem> = emptyList(),
    val heat: List<HeatCell> = emptyList(),
    val heatMax: Int = 0,
    val activeDays: Int = 0,
    val weekNew: Int = 0,
    val weekReviewed: Int = 0,
) {
    companion object {
        /**
         * One shared all-default instance; it equals DashboardData() because data classes compare
         * by value.
         */
        val EMPTY = DashboardData()
    }
}
