package com.elvevik.memoryloop.ui.screens

import androidx.navigation.NavHostController
import com.elvevik.memoryloop.data.MemoryEntity

internal class OpenChatAction(
    private val navController: NavHostController?,
    private val entity: MemoryEntity
) : Function0<Unit> {
    override fun invoke() {
        // A null controller makes this a no-op; sessionId is embedded in the route.
        // launchSingleTop keeps repeated taps from stacking the same conversation twice.
        navController?.navigate("conversation/${entity.sessionId}") { launchSingleTop = true }
    }
}
