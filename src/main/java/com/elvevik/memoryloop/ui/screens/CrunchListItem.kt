/*
 * Shows a crunch entrance card as a lazy-list item whose count is the current size of crunchList,
 * and tapping it sets the shared showCrunch flag to true. Reading crunchList.value inside Content
 * means the count follows changes to that list.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvevik.memoryloop.data.MemoryEntity

internal class CrunchListItem(
    private val crunchList: State<List<MemoryEntity>>,
    private val showCrunch: MutableState<Boolean>
)
{
    @Composable
    fun LazyItemScope.Content() {
        CrunchEntranceCard(
            count = crunchList.value.size,
            onClick = { showCrunch.value = true },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
        )
    }
}
