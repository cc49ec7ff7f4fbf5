package com.elvevik.memoryloop.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 会话中的一条消息；id 自增，即追加顺序。 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: String,
    val role: String,            // "user" / "assistant"
    val content: String,
    val createdAt: String,
    val reasoning: String? = null,  // 思考过程，仅在有正文时单独保存
)
