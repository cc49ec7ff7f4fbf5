package com.elvevik.memoryloop.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    // ORDER BY id = 追加顺序；增量提炼按条数跳过已处理消息，依赖这个稳定顺序。
    @Query("SELECT * FROM messages WHERE sessionId = :sessionId ORDER BY id")
    fun observeBySession(sessionId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE sessionId = :sessionId ORDER BY id")
    suspend fun listBySession(sessionId: String): List<MessageEntity>

    @Query("SELECT * FROM messages ORDER BY id")
    suspend fun listAll(): List<MessageEntity>

    @Insert
    suspend fun insert(message: MessageEntity)

    @Query("DELETE FROM messages WHERE sessionId = :sessionId")
    suspend fun deleteBySession(sessionId: String)

    @Query("DELETE FROM messages")
    suspend fun deleteAll()
}
