package com.elvevik.memoryloop.ui.screens

import androidx.navigation.NavHostController

// Opens the dashboard route when the button is pressed.
internal class DashboardEntryButtonClick(
    private val navController: NavHostController?,
) : Function0<Unit> {
    override operator fun invoke() {
        // Same route as the card click; a null controller makes the press do nothing.
        navController?.navigate(route = "dashboard")
    }
}
