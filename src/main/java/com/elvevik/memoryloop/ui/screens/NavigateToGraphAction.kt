/*
 * A no-argument callback that navigates to the "graph" route, and does nothing when the controller
 * is null.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.navigation.NavHostController

internal class NavigateToGraphAction(
    private val navController: NavHostController?
) : Function0<Unit> {
    override fun invoke() {
        navController?.navigate("graph")
    }
}
