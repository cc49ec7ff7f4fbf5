package com.elvevik.memoryloop.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一条长期记忆。 */
@Entity(tableName = "memories")
data class MemoryEntity(
    @PrimaryKey val id: String,
    val sessionId: String?,      // 来源会话，手动添加时为空
    val type: String,            // 见 MemoryType.ALL
    val content: String,
    val keywords: String?,
    val importance: Int,         // 1..5
    val hits: Int,               // 被召回注入的次数
    val createdAt: String,
    val updatedAt: String,
    // v2：间隔复习
    val reviewAt: String?,
    @ColumnInfo(defaultValue = "0") val reviewCount: Int,
    val lastReviewedAt: String?,
    val semester: String?,
    // v3：课程
    val course: String?,
)
