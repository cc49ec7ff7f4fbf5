/*
 * Lays out the inside of a dashboard entry card as a padded row with two stacked texts on the left
 * and a button at the end. The button's click is a DashboardEntryButtonClick built from the same
 * nullable NavHostController, so pressing it navigates to the "dashboard" route, and a null
 * controller makes it do nothing. The button label comes from the shared
 * dashboardEntryButtonContent lambda.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

internal class DashboardEntryCardBody(
    private val navController: NavHostController?,
) {
    /**
     * The scope parameter is never read; the Row goes straight into whatever column the caller is
     * composing.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Title and subtitle take the remaining width, the button sits at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "\u5b66\u4e60\u770b\u677f",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = "\u70ed\u529b\u56fe + \u8bfe\u7a0b/\u7c7b\u578b\u5206\u5e03\uff0c\u770b\u5b66\u4e60\u8282\u594f",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A new click object is made on each recomposition, and its invoke calls navigate only
            // when the controller is non-null.
            Button(
                onClick = DashboardEntryButtonClick(navController),
                content = dashboardEntryButtonContent,
            )
        }
    }
}

/** 看板卡片按钮的文字。 */
internal val dashboardEntryButtonContent: @Composable RowScope.() -> Unit = { Text("查看看板") }
