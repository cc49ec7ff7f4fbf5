/*
 * Wraps a comparator and breaks its ties by ascending reviewAt string order, so entries with a
 * null reviewAt sort first.
 */
package com.elvevik.memoryloop.memory

import com.elvevik.memoryloop.data.MemoryEntity

class ReviewAtTieBreaker(
    private val comparator: Comparator<MemoryEntity>,
) : Comparator<MemoryEntity> {
    // 前一比较器相同时，按 reviewAt 升序（null 视为空串）
    override fun compare(a: MemoryEntity, b: MemoryEntity): Int =
        comparator.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.reviewAt ?: "", b.reviewAt ?: "")
}
