package com.elvevik.memoryloop.ui.screens

import androidx.navigation.NavHostController

// Opens the dashboard route when the card is tapped.
internal class MemoryScreenCardClick4(
    @JvmField val navController: NavHostController?,
) : Function0<Unit> {
    override operator fun invoke() {
        val navController: NavHostController? = this.navController
        // A null controller skips navigation silently, so the tap has no effect.
        navController?.navigate(route = "dashboard")
        return
    }
}
