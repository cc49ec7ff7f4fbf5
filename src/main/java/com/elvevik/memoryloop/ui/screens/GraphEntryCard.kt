/*
 * Draws a row inside a column-scoped card, with a title and a short hint on the left and a button
 * on the right. The button navigates to the "graph" route. With a null navController the button
 * still shows, but tapping it does nothing.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.navigation.NavHostController

internal class GraphEntryCard(
    private val navController: NavHostController?
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width the button leaves, which pushes the
            // button to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("知识图谱", style = MaterialTheme.typography.titleSmall)
                Text(
                    text = "按关键词相似度自动连线，点节点查看记忆详情",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The route string must match the destination registered for the graph screen.
            Button(onClick = { navController?.navigate("graph") }) {
                Text("查看图谱")
            }
        }
    }
}
