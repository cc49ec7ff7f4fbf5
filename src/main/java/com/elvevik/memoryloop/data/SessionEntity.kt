package com.elvevik.memoryloop.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一段对话会话。 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey val id: String,
    val title: String,
    val model: String,
    val createdAt: String,
    val updatedAt: String,
)
