package com.elvevik.memoryloop.ui.screens

import androidx.navigation.NavHostController

// Opens the dashboard route when the card is tapped.
internal class DashboardEntryCardClick(
    private val navController: NavHostController?,
) : Function0<Unit> {
    override operator fun invoke() {
        // A null controller skips navigation silently, so the tap has no effect.
        navController?.navigate(route = "dashboard")
    }
}
