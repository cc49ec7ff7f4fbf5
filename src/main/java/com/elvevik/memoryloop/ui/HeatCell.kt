/*
 * Date string paired with a count; DashboardData.heat holds a list of these.
 */
package com.elvevik.memoryloop.ui

data class HeatCell(val date: String, val count: Int)
