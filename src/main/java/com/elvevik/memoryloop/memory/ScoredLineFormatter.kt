/*
 * Renders a scored memory as a bullet tagged with its type, leaving out the score.
 */
package com.elvevik.memoryloop.memory

object ScoredLineFormatter : (Bm25.Scored) -> CharSequence {
    override fun invoke(scored: Bm25.Scored): CharSequence =
        "- [${scored.memory.type}] ${scored.memory.content}"
}
