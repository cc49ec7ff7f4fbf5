/*
 * Ranks memory entries against a query by BM25 keyword scoring. buildIndex tokenizes each entry's
 * content plus keywords once and builds an inverted index from token to entry positions.
 * Index.query scores only entries sharing a query token, scales each score by importance, drops
 * scores at or below the threshold and returns the top K. recall builds an index and queries it in
 * one call, so repeated queries should reuse buildIndex instead.
 */
package com.elvevik.memoryloop.memory

import com.elvevik.memoryloop.data.MemoryEntity
import java.util.Locale
import kotlin.math.ln

/**
 * 本地记忆检索（BM25）：用关键词而不是向量相似度对候选记忆进行检索。
 */
object Bm25 {

    /**
     * K1 limits how much repeated terms raise a score; B sets how strongly documents longer than
     * avgLen are penalized.
     */
    private const val K1 = 1.5
    private const val B = 0.75
    // BM25 关键词检索的简单阈值：只保留得分高于这个数的记录，避免返回不相关内容。
    const val SCORE_THRESHOLD = 0.5

    private val EN_TOKEN = Regex("[a-z0-9_]+")
    /**
     * Only the basic CJK Unified Ideographs block is matched, so Chinese punctuation and rarer
     * ideographs yield no tokens.
     */
    private val CN_RUN = Regex("[\\u4e00-\\u9fff]+")

    /** 将英文/数字按正则切分为词元，并为中文字符生成 1-gram 与 2-gram。 */
    fun tokenize(text: String): List<String> {
        val out = ArrayList<String>()
        // EN_TOKEN matches only lowercase letters, so lowercasing comes first; Locale.ROOT avoids
        // locale-specific case rules.
        val lower = text.lowercase(Locale.ROOT)
        // 英文/数字按字词切分。
        EN_TOKEN.findAll(lower).forEach { out.add(it.value) }
        // 中文先按连续汉字分段，再在每段中用 1-gram + 2-gram 产生词元，
        // 确保短句（如“去北京”）不会得到空查询词组。
        CN_RUN.findAll(lower).forEach { m ->
            val s = m.value
            // Example: "去北京" yields 去, 去北, 北, 北京, 京, which is five tokens.
            for (i in s.indices) {
                out.add(s[i].toString())
                if (i + 1 < s.length) out.add(s.substring(i, i + 2))
            }
        }
        return out
    }

    data class Scored(val memory: MemoryEntity, val score: Double)

    /** 只构建一次倒排索引，多次查询共用，避免每次查询都重新分词。 */
    class Index(
        private val all: List<MemoryEntity>,
        private val docs: List<List<String>>,
        private val n: Int,
        private val avgLen: Double,
        private val postings: HashMap<String, ArrayList<Int>>,
    ) {
        /** 为 `queryText` 返回排名前 `topK` 的条目。 */
        fun query(queryText: String, topK: Int): List<Scored> {
            // A set, so repeating a word in the query does not count it twice.
            val q = tokenize(queryText).toHashSet()
            if (q.isEmpty()) return emptyList()

            // 只对至少包含一个查询词元的文档打分
            val candidates = LinkedHashSet<Int>()
            for (qt in q) {
                postings[qt]?.let { candidates.addAll(it) }
            }
            if (candidates.isEmpty()) return emptyList()

            val scored = ArrayList<Scored>(candidates.size)
            for (idx in candidates) {
                val doc = docs[idx]
                val tf = HashMap<String, Int>()
                for (t in doc) tf[t] = (tf[t] ?: 0) + 1

                var score = 0.0
                for (qt in q) {
                    val f = tf[qt] ?: continue
                    val df = postings[qt]?.size ?: 0
                    // The +1 inside ln keeps idf positive even for very common tokens; for
                    // example, n=10 and df=1 give ln(7.33) ≈ 1.99.
                    val idf = ln((n - df + 0.5) / (df + 0.5) + 1.0)
                    // Example: with f=1 and doc.size equal to avgLen, the denominator is 2.5 and
                    // the numerator is 2.5·idf, so the term adds exactly idf.
                    score += f * (K1 + 1) * idf / (f + K1 * (1 - B + B * doc.size / avgLen))
                }
                // 按重要度调整得分：3 为中性，每级 ±10%
                score *= 1 + (all[idx].importance - 3) * 0.1
                scored.add(Scored(all[idx], score))
            }
            // The threshold is applied after importance scaling, so a low-importance entry can
            // fall below it.
            return scored
                .filter { it.score > SCORE_THRESHOLD }
                .sortedByDescending { it.score }
                .take(topK)
        }
    }

    /** 构建索引；记忆为空时返回 null。 */
    fun buildIndex(all: List<MemoryEntity>): Index? {
        if (all.isEmpty()) return null

        // Null keywords count as empty text.
        val docs = all.map { tokenize(it.content + " " + (it.keywords ?: "")) }
        val n = docs.size
        val avgLen = (docs.sumOf { it.size }.toDouble() / n)
        // avgLen is zero only when no entry produced any token; returning null keeps query from
        // dividing by zero.
        if (avgLen == 0.0) return null

        // 构建倒排索引：词元 -> 包含该词元的文档索引列表
        val postings = HashMap<String, ArrayList<Int>>()
        // Deduplicating per document makes each posting list's size the document frequency read in
        // query.
        docs.forEachIndexed { i, d -> d.toHashSet().forEach { t -> postings.getOrPut(t) { ArrayList() }.add(i) } }

        return Index(all, docs, n, avgLen, postings)
    }

    /** 为 `queryText` 返回排名前 `topK` 的候选。无命中时为空。 */
    fun recall(all: List<MemoryEntity>, queryText: String, topK: Int): List<Scored> =
        buildIndex(all)?.query(queryText, topK).orEmpty()
}
