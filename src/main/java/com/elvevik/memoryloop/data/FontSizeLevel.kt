/*
 * Maps font size levels to text scale factors.
 */
package com.elvevik.memoryloop.data

import kotlin.math.abs

/** 字号档位 → scale 倍率。 */
enum class FontSizeLevel(val label: String, val scale: Float) {
    SMALL("小", 0.85f),
    NORMAL("标准", 1.0f),
    LARGE("大", 1.18f),
    HUGE("特大", 1.38f);

    /**
     * Picks the nearest scale. For example, 1.1 is 0.08 from LARGE and 0.1 from NORMAL, so it
     * gives LARGE; ties go to the earlier level.
     */
    companion object {
        /** 按 scale 找最近档位，找不到时为 NORMAL。 */
        fun of(scale: Float): FontSizeLevel =
            values().minByOrNull { abs(it.scale - scale) } ?: NORMAL
    }
}
