package com.elvevik.memoryloop.ui.screens

import androidx.navigation.NavHostController
import com.elvevik.memoryloop.data.MemoryEntity

private class OpenChatAction(
    private val navController: NavHostController?,
    private val entity: MemoryEntity
) : Function0<Unit> {
    override fun invoke() {
        // A null controller makes this a no-op; sessionId is embedded in the route.
        navController?.navigate("chatView/${entity.sessionId}")
    }
}
