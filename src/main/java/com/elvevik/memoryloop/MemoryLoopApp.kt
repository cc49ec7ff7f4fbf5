/*
 * Holds the app-wide objects as lazy properties that are built on first use, and schedules the
 * review reminder when the process starts.
 */
package com.elvevik.memoryloop

import android.app.Application
import com.elvevik.memoryloop.data.AppDatabase
import com.elvevik.memoryloop.data.SettingsRepository
import com.elvevik.memoryloop.llm.LlmClient
import com.elvevik.memoryloop.memory.MemoryRepository
import com.elvevik.memoryloop.reminder.ReviewReminder

/** 极简手动依赖容器。 */
class MemoryLoopApp : Application() {
    val database: AppDatabase by lazy { AppDatabase.get(this) }
    val settingsRepo: SettingsRepository by lazy { SettingsRepository(this) }
    val llmClient: LlmClient by lazy { LlmClient() }
    /**
     * Reading memoryRepo first also builds the database, the settings repository and the client
     * that it is given.
     */
    val memoryRepo: MemoryRepository by lazy {
        MemoryRepository(this, database, settingsRepo, llmClient)
    }

    override fun onCreate() {
        super.onCreate()
        // 启动时按开关排好每日复习提醒
        ReviewReminder.schedule(this)
    }
}
