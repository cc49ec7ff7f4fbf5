package com.elvevik.memoryloop.ui.screens

import androidx.navigation.NavHostController

// Opens the dashboard route when the card is tapped.
internal class UnusedDashboardEntryCardClick(
    private val navController: NavHostController?,
) : Function0<Unit> {
    override operator fun invoke() {
        // Safe call: with no controller the tap does nothing and nothing is thrown.
        navController?.navigate(route = "dashboard")
    }
}
