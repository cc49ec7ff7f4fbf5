/*
 * Defines Room queries for the archive index, keyed by session id. Listings sort by the updatedAt
 * text, newest first, and come as a one-off list or as a Flow.
 */
package com.elvevik.memoryloop.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ArchiveDao {
    @Query("SELECT * FROM archives WHERE sessionId = :sessionId LIMIT 1")
    suspend fun get(sessionId: String): ArchiveEntity?

    @Query("SELECT * FROM archives ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<ArchiveEntity>>

    @Query("SELECT * FROM archives ORDER BY updatedAt DESC")
    suspend fun listAll(): List<ArchiveEntity>

    /**
     * REPLACE makes this an upsert: a row with an existing sessionId replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(archive: ArchiveEntity)

    @Query("DELETE FROM archives WHERE sessionId = :sessionId")
    suspend fun delete(sessionId: String)

    @Query("DELETE FROM archives")
    suspend fun deleteAll()
}
