/*
 * Label paired with a count; DashboardData's byType and byCourse lists hold these.
 */
package com.elvevik.memoryloop.ui

data class CountItem(val label: String, val count: Int)
