/*
 * Renders a memory entry as a dash-prefixed bullet of its content.
 */
package com.elvevik.memoryloop.memory

import com.elvevik.memoryloop.data.MemoryEntity

object ExistingLineFormatter : (MemoryEntity) -> CharSequence {
    override fun invoke(m: MemoryEntity): CharSequence = "- ${m.content}"
}
