/*
 * Orders memory entries by importance, highest first, by swapping the comparison arguments.
 */
package com.elvevik.memoryloop.memory

import com.elvevik.memoryloop.data.MemoryEntity

class ImportanceDescendingComparator : Comparator<MemoryEntity> {
    override fun compare(a: MemoryEntity, b: MemoryEntity): Int =
        b.importance.compareTo(a.importance) // 优先级高的先处理
}
