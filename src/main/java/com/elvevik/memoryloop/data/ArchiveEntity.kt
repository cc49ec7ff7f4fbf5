package com.elvevik.memoryloop.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 归档索引：记录一段会话的归档文件路径。 */
@Entity(tableName = "archives")
data class ArchiveEntity(
    @PrimaryKey val sessionId: String,
    val filePath: String,
    val messageCount: Int = 0,
    val distilledMessageCount: Int = 0,  // 已蒸馏到的消息数
    val updatedAt: String,
)
