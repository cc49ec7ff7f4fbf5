/*
 * Renders a read-only learning dashboard from the view model's dashboard state. DashboardScreen
 * collects that state and shows a centered empty-state message when total is zero. Otherwise it
 * stacks an overview row, a weekly review card, a heatmap and two distribution bar charts in one
 * scrolling column. Each card is a private composable that reads straight from the same
 * DashboardData snapshot, so every new emission recomposes them together. Heatmap cells and the
 * heatmap legend share one five-level color scale through heatColor and heatColorByLevel, so the
 * legend always matches the cells.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.elvevik.memoryloop.ui.CountItem
import com.elvevik.memoryloop.ui.DashboardData
import com.elvevik.memoryloop.ui.HeatCell
import com.elvevik.memoryloop.ui.MemoryViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    navController: NavHostController,
    vm: MemoryViewModel = viewModel(),
) {
    // collectAsState with no initial value only compiles against a StateFlow, so the screen always
    // has a current DashboardData to draw, and each new value recomposes everything below.
    val data by vm.dashboard.collectAsState()

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("学习看板 · ${data.total}") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                }
            }
        )
    }) { padding ->
        if (data.total == 0) {
            // The empty state is chosen only by total being zero, so the other counters are not
            // shown at all when there are no memories.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "还没有记忆数据。\n先去对话或新增几条记忆，看板会自动统计。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // Scaffold's padding is applied before verticalScroll so content starts below the top
            // bar, while the 12.dp padding after it pads the scrolled content itself.
            Column(
                modifier = Modifier.fillMaxSize().padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OverviewRow(data)
                WeekReviewCard(data)
                // heatMax is passed alongside the cells so every cell is scaled against one shared
                // maximum rather than its own value.
                HeatmapCard(data.heat, data.heatMax)
                DistributionCard("课程分布", data.byCourse)
                DistributionCard("类型分布", data.byType)
                Text(
                    "所有统计均由现有记忆自动派生，无需手动维护。",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/** 总览：四项核心计数，一眼看到规模 */
@Composable
private fun OverviewRow(data: DashboardData) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Equal weight of 1f gives each of the four cells a quarter of the row width, whatever the
        // length of its value.
        StatCell("总记忆", data.total.toString(), Modifier.weight(1f))
        StatCell("待复习", data.due.toString(), Modifier.weight(1f))
        StatCell("复习计划", data.inPlan.toString(), Modifier.weight(1f))
        // One decimal place with the default locale, so 3.46 shows as 3.5 and the separator
        // follows the device locale.
        StatCell("均重要度", String.format("%.1f", data.avgImportance), Modifier.weight(1f))
    }
}

/** 本周回顾：新增/复习聚合 + 一句节奏提示 */
@Composable
private fun WeekReviewCard(data: DashboardData) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("本周回顾", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(2.dp))
            Text(
                "新增 ${data.weekNew} 条 · 复习 ${data.weekReviewed} 次",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(6.dp))
            // Branch order matters: the first catches a week with nothing, the second new items
            // without reviews, and the else covers any week with at least one review, including
            // weeks with zero new items.
            val tip = when {
                data.weekNew == 0 && data.weekReviewed == 0 -> "本周还没沉淀新知识，花 5 分钟整理一下最近的解读吧。"
                data.weekNew > 0 && data.weekReviewed == 0 -> "有新记忆进账，抽空复习一下，趁热打铁。"
                else -> "节奏不错，继续保持。"
            }
            Text(tip, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Surface, so the weight from OverviewRow sizes the whole
    // cell.
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(
            modifier = Modifier.padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(value, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(2.dp))
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 学习热力图：近 15 周，每列一周、每格一天，颜色深浅表示强度。 */
@Composable
private fun HeatmapCard(heat: List<HeatCell>, heatMax: Int) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("学习热力图（近 15 周）", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Rounds up to whole weeks, so 105 cells give 15 columns and 100 cells also give 15,
            // with the last column holding only 2 days; an empty list gives 0 and draws no grid.
            val weeks = if (heat.isEmpty()) 0 else (heat.size + 6) / 7
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                if (weeks > 0) {
                    // 按可用宽度均分每周一列
                    val gap = 3.dp
                    // Width left after the gaps is split evenly, for example 300dp across 15 weeks
                    // gives (300 - 14 × 3) / 15 = 17.2dp per square cell.
                    val cellSize = (maxWidth - gap * (weeks - 1)) / weeks
                    Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                        for (week in 0 until weeks) {
                            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                                for (day in 0 until 7) {
                                    // Cells are read column by column, so heat is treated as
                                    // consecutive days with each run of seven forming one column.
                                    val index = week * 7 + day
                                    // Skips positions past the end, which leaves the bottom of the
                                    // last column empty when the size is not a multiple of 7.
                                    if (index < heat.size) {
                                        Box(
                                            modifier = Modifier.size(cellSize).clip(RoundedCornerShape(3.dp))
                                                .background(heatColor(heat[index].count, heatMax))
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("少", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(4.dp))
                // The legend draws levels 0 to 4 with the same function the cells end up using.
                for (lv in 0..4) {
                    Box(
                        modifier = Modifier.size(12.dp).clip(RoundedCornerShape(3.dp))
                            .background(heatColorByLevel(lv))
                    )
                    Spacer(Modifier.width(3.dp))
                }
                Text("多", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** 分布卡：横向条形图，带数量 */
@Composable
private fun DistributionCard(title: String, items: List<CountItem>) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // The maximum is forced to at least 1 so BarRow never divides by zero; an empty list
            // also ends up as 1.
            val max = (items.maxOfOrNull { it.count } ?: 0).coerceAtLeast(1)
            // all returns true for an empty list, so no items and all-zero items both show the
            // placeholder.
            if (items.all { it.count == 0 }) {
                Text("暂无数据", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            } else {
                items.forEach { item ->
                    BarRow(item.label, item.count, max)
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}

@Composable
private fun BarRow(label: String, count: Int, max: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 0.36 and 0.64 weights split the width left after the two spacers and the count text,
        // and long labels are cut with an ellipsis.
        Text(
            label, modifier = Modifier.weight(0.36f),
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
        Spacer(Modifier.width(8.dp))
        Box(
            modifier = Modifier.weight(0.64f).height(16.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // The bar fills count divided by max of the track, for example 3 of 12 fills a
            // quarter; clamping keeps out-of-range ratios inside the track.
            val frac = (count.toFloat() / max).coerceIn(0f, 1f)
            // At zero only the grey track is drawn, so an empty bar is never rendered as a
            // zero-width shape.
            if (frac > 0f) {
                Box(
                    modifier = Modifier.fillMaxWidth(frac).height(16.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.primary)
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            count.toString(),
            modifier = Modifier.widthIn(min = 28.dp),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/** 热力图配色：按强度档位渐进的绿阶梯 */
@Composable
internal fun heatColor(count: Int, max: Int): Color {
    // Zero or negative counts use the same color as legend level 0.
    if (count <= 0) return MaterialTheme.colorScheme.surfaceVariant
    // With a max of 0 or less, m becomes 1, so any positive count lands at level 4.
    val m = max.coerceAtLeast(1)
    val level = when {
        count >= m -> 4
        // Dividing by 4f keeps the thresholds fractional: with m = 5 the level-3 cutoff is 3.75,
        // so a count of 4 is level 3, while integer division would give 3.
        count >= m * 3 / 4f -> 3
        // With m = 8: counts of 8 or more give 4, 6–7 give 3, 4–5 give 2 and 1–3 give 1.
        count >= m * 2 / 4f -> 2
        else -> 1
    }
    return heatColorByLevel(level)
}

@Composable
private fun heatColorByLevel(level: Int): Color = when (level) {
    0 -> MaterialTheme.colorScheme.surfaceVariant
    1 -> Color(0xFF0E4429)
    2 -> Color(0xFF006D32)
    3 -> Color(0xFF26A641)
    else -> Color(0xFF39D353)
}
