/*
 * Draws a heatmap grid of seven-row columns, reading heat column by column with seven entries per
 * column and colouring each cell with heatColor from its count against heatMax. The invoke
 * extension runs inside a BoxWithConstraints scope because the cell size is taken from maxWidth.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.elvevik.memoryloop.ui.HeatCell
import kotlin.ranges.coerceIn

private class HeatmapCellsContent(
    private val cols: Int,
    private val heat: List<HeatCell>,
    private val heatMax: Int,
) {
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // The gap feeds the cell-size formula below. For example, cols = 10 and maxWidth = 200dp
        // give (200 − 27) / 10 = 17.3dp. When cols is 0 the size falls back to 14dp, which avoids
        // dividing by zero.
        val gap = 3.dp
        // 单元格尺寸：在可用宽度内自适应（跟随缩放），并设上下限
        val cell = if (cols > 0) ((maxWidth - gap * (cols - 1)) / cols).coerceIn(8.dp, 22.dp) else 14.dp
        Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
            for (c in 0 until cols) {
                Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                    for (r in 0 until 7) {
                        // The index is column-major, so column 2, row 3 maps to entry 17.
                        val idx = c * 7 + r
                        // Indexes past the end of heat give null, and those cells are drawn with
                        // count 0.
                        val d = heat.getOrNull(idx)
                        Box(
                            Modifier
                                .size(cell)
                                .clip(RoundedCornerShape(3.dp))
                                .background(heatColor(d?.count ?: 0, heatMax)),
                        )
                    }
                }
            }
        }
    }
}
