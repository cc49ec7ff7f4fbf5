/*
 * Renders a full-width, rounded lazy-list card whose tap goes through
 * UnusedDashboardEntryCardClick to the "dashboard" route, and fills it with the same
 * DashboardEntryCardBody that DashboardEntryItem uses. Both the tap and the body's button navigate
 * only when the controller is non-null.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

internal class UnusedDashboardEntryItem(
    private val navController: NavHostController?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Card(
            onClick = UnusedDashboardEntryCardClick(navController),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            // The card content's ColumnScope is handed on as the body's scope argument.
            DashboardEntryCardBody(navController).invoke(this)
        }
    }
}
