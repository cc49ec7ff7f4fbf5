/*
 * Defines the Room database of sessions, messages, memories and archives, with its DAO accessors
 * and one shared instance per process. When an older file is opened, Room runs the version steps
 * in order, from 1 to 3.
 */
package com.elvevik.memoryloop.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [SessionEntity::class, MessageEntity::class, MemoryEntity::class, ArchiveEntity::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao
    abstract fun messageDao(): MessageDao
    abstract fun memoryDao(): MemoryDao
    abstract fun archiveDao(): ArchiveDao

    companion object {
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE memories ADD COLUMN reviewAt TEXT")
                db.execSQL("ALTER TABLE memories ADD COLUMN reviewCount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE memories ADD COLUMN lastReviewedAt TEXT")
                db.execSQL("ALTER TABLE memories ADD COLUMN semester TEXT")
                // Rows from version 1 take their creation time as their review time, so every
                // existing memory gets one.
                db.execSQL("UPDATE memories SET reviewAt = createdAt, reviewCount = 0 WHERE reviewAt IS NULL")
            }
        }
        /** v3：记忆"课程"独立维度，并从旧 semester 的「学期《课程》」拆出。 */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE memories ADD COLUMN course TEXT")
                // semester 旧格式 "学期《课程》"：拆出课程、清掉 semester 里的《课程》
                db.execSQL("UPDATE memories SET course = substr(semester, instr(semester,'《')+1, length(semester)-instr(semester,'《')-1) WHERE semester LIKE '%《%' AND instr(semester,'《')>0")
                // This must run after the course update, which reads the full text. Here "A《B》"
                // becomes "A".
                db.execSQL("UPDATE memories SET semester = substr(semester,1,instr(semester,'《')-1) WHERE semester LIKE '%《%' AND instr(semester,'《')>0")
            }
        }

        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext, AppDatabase::class.java,
                    "memory_loop.db"
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build().also { instance = it }
            }
    }
}
