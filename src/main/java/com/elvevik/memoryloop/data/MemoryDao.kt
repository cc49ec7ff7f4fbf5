package com.elvevik.memoryloop.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryDao {
    @Query("SELECT * FROM memories ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<MemoryEntity>>

    @Query("SELECT * FROM memories ORDER BY createdAt DESC")
    suspend fun listAll(): List<MemoryEntity>

    @Query("SELECT * FROM memories WHERE id = :id LIMIT 1")
    suspend fun get(id: String): MemoryEntity?

    @Insert
    suspend fun insert(memory: MemoryEntity)

    @Update
    suspend fun update(memory: MemoryEntity)

    @Query("DELETE FROM memories WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM memories")
    suspend fun deleteAll()

    @Query("UPDATE memories SET reviewAt = :reviewAt, reviewCount = :reviewCount, lastReviewedAt = :lastReviewedAt, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateReview(id: String, reviewAt: String, reviewCount: Int, lastReviewedAt: String?, updatedAt: String)

    /**
     * Only hits changes; updatedAt stays, so the BM25 cache key is not invalidated by a recall.
     */
    @Query("UPDATE memories SET hits = hits + 1 WHERE id = :id")
    suspend fun bumpHits(id: String)

    @Query("SELECT * FROM memories WHERE content = :content LIMIT 1")
    suspend fun findByContent(content: String): MemoryEntity?

    @Query("SELECT COUNT(*) FROM memories")
    fun observeCount(): Flow<Int>
}
