/*
 * Builds the pieces that the main memory list is assembled from. Several pieces take State holders
 * rather than plain values and read .value inside, so they read the current value each time they
 * compose. User actions go to MemoryViewModel setters or to callbacks passed in. MemoryLines is
 * also used by the review and crunch panes, so any change to it shows in all three places.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MemoryType
import com.elvevik.memoryloop.ui.MemoryViewModel

/** 到期复习入口：有到期记忆时才出现 */
@Composable
internal fun DueSection(due: State<List<MemoryEntity>>, vm: MemoryViewModel) {
    // The card has no emptiness check of its own, so the caller has to leave it out when nothing
    // is due. startReview switches MemoryScreen to its review pane through vm.reviewing.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("待复习 ${due.value.size} 条", style = MaterialTheme.typography.titleSmall)
                Text(
                    "按间隔复习巩固记忆，越复习间隔越长",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Button(onClick = { vm.startReview() }) { Text("开始复习") }
        }
    }
}

/** 突击清单入口卡片 */
@Composable
internal fun CrunchEntranceCard(count: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The card and its button call the same onClick, so either tap opens the list.
    Card(onClick = onClick, modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("考前突击清单", style = MaterialTheme.typography.titleSmall)
                Text(
                    "重要度≥4 或已到期复习，共 $count 条，可导出 Markdown / Anki",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Button(onClick = onClick) { Text("打开清单") }
        }
    }
}

/** 学习看板入口 */
@Composable
internal fun LazyItemScope.DashboardEntrySection(navController: NavHostController) {
    // Builds the item object for this controller and invokes it with this LazyItemScope as its
    // argument.
    DashboardEntryItem(navController)(this)
}

/** 知识图谱入口：整张卡片可点，按钮同一去处 */
@Composable
internal fun GraphEntrySection(navController: NavHostController) {
    Card(
        onClick = NavigateToGraphAction(navController),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        with(GraphEntryCard(navController)) { Content() }
    }
}

/** 各类型计数 */
@Composable
internal fun MemorySummary(vm: MemoryViewModel, memories: State<List<MemoryEntity>>) {
    val all = memories.value
    // Example: if statsByType returns two entries with counts 3 and 1, the line reads "共 4 条 ·
    // <label> 3 · <label> 1". The labels come from MemoryType.label, and the entry order comes
    // from the map.
    Text(
        "共 ${all.size} 条 · " +
            vm.statsByType(all).entries.joinToString(" · ") { "${MemoryType.label(it.key)} ${it.value}" },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
internal fun SearchSection(vm: MemoryViewModel, query: State<String>) {
    // Each keystroke goes straight to vm.setQuery. The field shows the view model's query, so its
    // text changes only once that state updates.
    OutlinedTextField(
        value = query.value,
        onValueChange = { vm.setQuery(it) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        label = { Text("搜索记忆") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true
    )
}

@Composable
internal fun TypeFilterSection(typeFilter: State<String?>, vm: MemoryViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null filter means all types, and the All chip is selected exactly then. Otherwise the
        // chip equal to the filter is selected.
        FilterChip(
            selected = typeFilter.value == null,
            onClick = { vm.setTypeFilter(null) },
            label = { Text("全部") }
        )
        MemoryType.ALL.forEach { t ->
            FilterChip(
                selected = typeFilter.value == t,
                onClick = { vm.setTypeFilter(t) },
                label = { Text(MemoryType.label(t)) }
            )
        }
    }
}

@Composable
internal fun CourseFilterSection(courses: List<String>, courseFilter: State<String?>, vm: MemoryViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // If the selected course is no longer in courses, no chip is selected: All is off because
        // the filter is non-null, and no course chip matches.
        FilterChip(
            selected = courseFilter.value == null,
            onClick = { vm.setCourseFilter(null) },
            label = { Text("全部课程") }
        )
        courses.forEach { c ->
            FilterChip(
                selected = courseFilter.value == c,
                onClick = { vm.setCourseFilter(c) },
                label = { Text(c) }
            )
        }
    }
}

@Composable
internal fun EmptyState(memories: State<List<MemoryEntity>>) {
    // Checks the unfiltered list, to tell "no memories at all" apart from "all hidden by filters".
    Text(
        if (memories.value.isEmpty()) "还没有记忆。\n点右上角 + 新增，或去对话让它自动提炼。" else "没有符合条件的记忆",
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium
    )
}

/** 一条记忆的正文 + 类型/重要度/归类 + 关键词 */
@Composable
internal fun MemoryLines(m: MemoryEntity) {
    Text(m.content, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(4.dp))
    // listOfNotNull drops a missing semester or course. Semester "A" with course "B" gives "A /
    // B", "A" alone gives "A", and with both null the suffix is left out.
    val tag = listOfNotNull(m.semester, m.course).joinToString(" / ")
    Text(
        "${MemoryType.label(m.type)} · 重要度 ${m.importance}" + (if (tag.isNotBlank()) " · $tag" else ""),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
    // Null and blank keywords both hide this line.
    if (!m.keywords.isNullOrBlank()) {
        Text("关键词：${m.keywords}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
internal fun MemoryCard(m: MemoryEntity, onEdit: () -> Unit, onDelete: () -> Unit, onNav: (() -> Unit)?) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(Modifier.padding(start = 12.dp, top = 12.dp, end = 4.dp)) {
            MemoryLines(m)
            // The actions are right-aligned. The conversation link is drawn only when onNav is
            // non-null.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically) {
                // 只有来自对话的记忆才能跳回原对话
                if (onNav != null) TextButton(onClick = onNav) { Text("查看对话") }
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "编辑") }
                IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "删除") }
            }
        }
    }
}
