/*
 * Tests MemoryRepository as the app builds it: real Room, the app's files directory, and a
 * MockWebServer standing in for the LLM. Cases cover adding, updating and deleting memories with
 * the generated Markdown, review scheduling, crunch-list exports, and recall into the system
 * prompt. They also cover session archiving, incremental distillation, the on-turn switches, full
 * JSON export and import, and Room migrations from older schemas. Replies must be queued with
 * reply before the code under test calls the LLM. sent() takes the recorded requests in the order
 * they arrived.
 */
package com.elvevik.memoryloop.memory

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvevik.memoryloop.CleanState
import com.elvevik.memoryloop.data.AppDatabase
import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.data.MessageEntity
import com.elvevik.memoryloop.data.SessionEntity
import com.elvevik.memoryloop.memory.MemoryRepository.DistillResult
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * A timestamp far in the past, so a memory with this reviewAt is always due.
 */
private const val PAST = "2000-01-01T00:00:00.000Z"

/** 应用自己搭起来的 MemoryRepository：真 Room、应用的 files 目录，LLM 是本机的 MockWebServer。 */
@RunWith(AndroidJUnit4::class)
class MemoryRepositoryTest {
    @get:Rule val clean = CleanState()
    private val repo get() = clean.app.memoryRepo
    private val settings get() = clean.app.settingsRepo
    private val db get() = clean.app.database
    private val dao get() = db.memoryDao()
    /**
     * Not a rule here: it starts on the first url() call in reply and is shut down after each
     * test.
     */
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    /** 依次排好 LLM 的非流式回复，并把 Base URL 指向本机。 */
    private suspend fun reply(vararg contents: String) {
        // Each content becomes one chat-completion response, and the server hands them out one per
        // request in queue order.
        contents.forEach {
            val msg = JSONObject().put("message", JSONObject().put("content", it))
            server.enqueue(MockResponse().setBody(JSONObject().put("choices", JSONArray().put(msg)).toString()))
        }
        settings.setBaseUrl(server.url("/v1").toString()); settings.setApiKey("k")
    }

    /** 最近一次发给 LLM 的 user 提示词。 */
    private fun sent(): String = JSONObject(server.takeRequest().body.readUtf8())
        .getJSONArray("messages").getJSONObject(1).getString("content")

    /**
     * Creates a session with a fixed title and timestamps and returns its random id. Its messages
     * alternate between user and assistant, starting with user.
     */
    private suspend fun session(vararg texts: String): String {
        val id = UUID.randomUUID().toString()
        db.sessionDao().upsert(SessionEntity(id, "期末/复习", "m", "2024-05-01T08:00:00.000Z", "2024-05-01T08:00:00.000Z"))
        texts.forEachIndexed { i, t -> msg(id, if (i % 2 == 0) "user" else "assistant", t) }
        return id
    }

    private suspend fun msg(sid: String, role: String, text: String) =
        db.messageDao().insert(MessageEntity(sessionId = sid, role = role, content = text, createdAt = repo.nowIso()))

    /**
     * Rounds the signed distance from now to iso to whole days, negative for the past. An instant
     * 6 days 23 hours ahead counts as 7.
     */
    private fun days(iso: String?) = Math.round(Duration.between(Instant.now(), Instant.parse(iso)).toMinutes() / 1440.0).toInt()

    /**
     * A snapshot of every store an import touches, so equality before and after proves nothing
     * changed.
     */
    private suspend fun state() = listOf(dao.listAll(), db.sessionDao().listAll(), db.messageDao().listAll(),
        db.archiveDao().listAll(), settings.current(), settings.graphOverrides.first())

    @Test fun addUpdateDeleteRegenerateMemoryMd() = runBlocking<Unit> {
        // Content is trimmed, an unknown type falls back to fact, and importance 9 is clamped to
        // 5.
        val m = repo.addMemory("  用户喜欢早起 ", "nonsense", "习惯", 9)
        assertEquals(listOf("用户喜欢早起", "fact", 5), listOf(m.content, m.type, m.importance))
        assertEquals(listOf(m), dao.listAll())
        var md = repo.memoryMdFile.readText()
        assertTrue(md, "共 1 条记忆" in md && "## 📌 事实与背景\n\n- 用户喜欢早起  `习惯`\n" in md)
        repo.updateMemory(m.copy(content = "用户喜欢晚睡", type = "preference"))
        md = repo.memoryMdFile.readText()
        assertTrue(md, "## ❤️ 偏好与习惯\n\n- 用户喜欢晚睡  `习惯`\n" in md && "早起" !in md)
        repo.deleteMemory(m.id)
        assertTrue(dao.listAll().isEmpty())
        assertTrue("共 0 条记忆" in repo.memoryMdFile.readText())
    }

    @Test fun dueListMarkReviewedAndSnooze() = runBlocking<Unit> {
        val a = repo.addMemory("甲")
        // A new memory is first due one day after it is created, so nothing is due yet.
        assertEquals(1, days(a.reviewAt))
        assertTrue(repo.dueMemories().isEmpty())
        val b = repo.addMemory("乙")
        repo.updateMemory(a.copy(reviewAt = PAST, reviewCount = 3))
        // 复习次数超过间隔表末项：沿用最后一档 120 天
        repo.updateMemory(b.copy(reviewAt = PAST, reviewCount = 10))
        assertEquals(setOf("甲", "乙"), repo.dueMemories().map { it.content }.toSet())
        repo.markReviewed(a.id); repo.markReviewed(b.id)
        assertTrue(repo.dueMemories().isEmpty())
        val a2 = dao.get(a.id)!!
        // a had three reviews, so marking it reviewed applies the fourth interval of 7 days and
        // raises the count to 4.
        assertEquals(listOf(7, 4), listOf(days(a2.reviewAt), a2.reviewCount))
        assertNotNull(a2.lastReviewedAt)
        assertEquals(120, days(dao.get(b.id)!!.reviewAt))
        repo.snooze(b.id, 3)
        val b2 = dao.get(b.id)!!
        // The snooze moves the date three days ahead and keeps the count of 11 from the earlier
        // review.
        assertEquals(listOf(3, 11), listOf(days(b2.reviewAt), b2.reviewCount))
    }

    @Test fun crunchListAndItsExports() = runBlocking<Unit> {
        repo.addMemory("低且未到期", importance = 2)
        val due = repo.addMemory("低但已到期", "preference", importance = 1)
        repo.updateMemory(due.copy(reviewAt = PAST))
        repo.addMemory("四分", importance = 4)
        repo.addMemory("五分", "experience", "范式,3NF", 5, semester = "大二下", course = "数据库")
        // The importance-2 memory that is not due is left out, while the importance-1 memory is
        // kept because it is due. The order is by importance, highest first.
        val list = repo.buildCrunchList()
        assertEquals(listOf("五分", "四分", "低但已到期"), list.map { it.content })
        val md = repo.crunchToMd(list)
        assertTrue(md, "共 3 条" in md && ("1. [经验] 五分\n   - 关键词: 范式,3NF\n   - 归类: 大二下 / 数据库\n" +
            "2. [事实] 四分\n3. [偏好] 低但已到期\n") in md)
        assertEquals("五分\t[经验] 范式,3NF 大二下 / 数据库\n四分\t[事实]\n低但已到期\t[偏好]\n", repo.crunchToAnki(list))
    }

    @Test fun recallBuildsPromptBlockAndBumpsHits() = runBlocking<Unit> {
        val exam = repo.addMemory("用户在准备数据库期末考试", keywords = "数据库")
        val coffee = repo.addMemory("用户喜欢喝咖啡")
        val cfg = settings.current()
        val r = repo.buildMemoryPrompt("数据库怎么复习", cfg)
        // Only the memory whose keyword appears in the query is recalled, under the fixed
        // long-term memory heading.
        assertEquals("\n\n## 长期记忆（来自历史对话的自动归档，请自然地运用这些信息，无需刻意提及）\n- 用户在准备数据库期末考试", r.prompt)
        assertEquals(listOf(exam.id), r.memories.map { it.id })
        // Only the recalled memory has its hits increased.
        assertEquals(listOf(1, 0), listOf(exam.id, coffee.id).map { dao.get(it)!!.hits })
        // A query with no match, or autoRecall off, gives an empty prompt and leaves hits at one.
        assertEquals("", repo.buildMemoryPrompt("天气", cfg).prompt)
        assertEquals("", repo.buildMemoryPrompt("数据库", cfg.copy(autoRecall = false)).prompt)
        assertEquals(1, dao.get(exam.id)!!.hits)
    }

    @Test fun archiveSessionToMarkdownAndReadBack() = runBlocking<Unit> {
        // The empty assistant reply is archived as the placeholder text checked below.
        val sid = session("你好", "")
        val row = repo.archiveSession(sid)!!
        assertEquals(2, row.messageCount)
        // The file name joins the session date, the title with its slash turned into an
        // underscore, and the first eight characters of the id.
        assertTrue(row.filePath, row.filePath.endsWith("/knowledge/archive/2024-05-01_期末_复习_${sid.take(8)}.md"))
        val md = repo.readArchive(sid)!!
        assertTrue(md, md.startsWith("# 期末/复习\n"))
        listOf("消息数: 2", "## 🧑 用户", "你好", "## 🤖 助手", "(空)").forEach { assertTrue(it, it in md) }
        assertNull(repo.readArchive("nope"))
    }

    @Test fun distillSendsOnlyNewMessages() = runBlocking<Unit> {
        val sid = session("我在准备数据库期末考试", "加油")
        repo.addMemory("用户喜欢早起")
        // The first reply has prose before the array. Its unknown type becomes fact, and its copy
        // of an existing memory is dropped, so only one memory is added. The second reply is an
        // empty array for the later run.
        reply("好的：[{\"type\":\"gossip\",\"content\":\"用户在准备数据库期末考试\",\"keywords\":\"数据库\",\"importance\":5}," +
            "{\"type\":\"preference\",\"content\":\"用户喜欢早起\"}]", "[]")
        assertEquals(DistillResult(1), repo.distillSession(sid))
        val m = dao.findByContent("用户在准备数据库期末考试")!!
        assertEquals(listOf("fact", "数据库", 5, sid), listOf(m.type, m.keywords, m.importance, m.sessionId))
        assertEquals(2, dao.listAll().size)
        assertTrue("[用户]: 我在准备数据库期末考试\n\n[助手]: 加油" in sent())
        // 再归档不丢提炼进度
        assertEquals(2, repo.archiveSession(sid)!!.distilledMessageCount)
        msg(sid, "user", "我周末去图书馆")
        // Nothing is added this time, but the new message still counts as distilled, and only it
        // is sent.
        assertEquals(DistillResult(0), repo.distillSession(sid))
        val second = sent()
        assertTrue(second, "[用户]: 我周末去图书馆" in second && "加油" !in second)
        assertEquals(3, db.archiveDao().get(sid)!!.distilledMessageCount)
    }

    @Test fun distillBadReplyKeepsMessagesAndNoNewMessagesSkipsLlm() = runBlocking<Unit> {
        val sid = session("我在准备数据库期末考试")
        // Three replies for three LLM calls: a malformed array, text with no JSON at all, then an
        // empty array.
        reply("[{bad]", "就是不给 JSON", "[]")
        assertEquals("JSON 解析失败", repo.distillSession(sid).skipped)
        assertEquals("输出无法解析为 JSON", repo.distillSession(sid).skipped)
        // Failed parses write no archive row, so the same messages are sent again on the next
        // attempt.
        assertNull(db.archiveDao().get(sid))
        assertEquals(DistillResult(0), repo.distillSession(sid))
        // The fourth call finds every message distilled and returns without a request, so the
        // count stays at three.
        assertEquals(DistillResult(0, "没有新消息"), repo.distillSession(sid))
        assertEquals(3, server.requestCount)
    }

    @Test fun onTurnCompleteHonoursSwitches() = runBlocking<Unit> {
        val sid = session("我在准备数据库期末考试")
        reply("[{\"type\":\"fact\",\"content\":\"用户在准备数据库期末考试\"}]")
        // With the loop disabled nothing is archived. With auto-distill off the session is
        // archived, but the LLM is not called.
        settings.setEnabled(false)
        assertEquals("闭环已关闭", repo.onTurnComplete(sid).skipped)
        assertNull(repo.readArchive(sid))
        settings.setEnabled(true); settings.setAutoDistill(false)
        assertEquals("自动提炼已关闭", repo.onTurnComplete(sid).skipped)
        assertNotNull(repo.readArchive(sid))
        assertEquals(0, server.requestCount)
        settings.setAutoDistill(true)
        // Only with both switches on is the queued reply used.
        assertEquals(DistillResult(1), repo.onTurnComplete(sid))
    }

    @Test fun exportAllThenImportRestores() = runBlocking<Unit> {
        val sid = session("你好")
        repo.archiveSession(sid)
        repo.addMemory("用户在准备数据库期末考试", "decision", "数据库", 5, sid, "大二下", "数据库")
        settings.addManualEdge("a", "b"); settings.addRemovedEdge("c", "d")
        settings.setModel("m1"); settings.setFontScale(1.2f)
        val before = state()
        val json = repo.exportAllJson()
        // Each change after the export, including a new memory and a removed manual edge, must be
        // undone by the import.
        repo.addMemory("导入前的新记忆"); settings.setModel("m2"); settings.removeManualEdge("a", "b")
        assertEquals("已恢复：记忆 1 条、会话 1 个、消息 1 条、归档 1 条", repo.importAllJson(json))
        assertEquals(before, state())
        // The import first writes a backup of the state it replaces, which still holds the new
        // memory. The memory Markdown is regenerated from the restored data.
        val backup = repo.knowledgeDir.listFiles { f -> f.name.startsWith("backup_before_import_") }!!.single()
        assertTrue("导入前的新记忆" in backup.readText())
        assertFalse("导入前的新记忆" in repo.memoryMdFile.readText())
    }

    @Test fun badBackupsChangeNothing() = runBlocking<Unit> {
        repo.addMemory("原有记忆"); settings.setModel("m1"); settings.addManualEdge("a", "b")
        val before = state()
        // A wrong app tag, an unsupported version, and a memory missing required fields each fail.
        // The last case must not partly apply the settings that come in the same file.
        assertEquals("格式不正确（缺少 app 标识）", repo.importAllJson("""{"app":"x","version":1}"""))
        assertEquals("不支持的版本 2", repo.importAllJson("""{"app":"memoryloop","version":2}"""))
        val bad = """{"app":"memoryloop","version":1,"memories":[{"content":"坏"}],"settings":{"model":"坏"}}"""
        assertTrue(repo.importAllJson(bad).startsWith("导入失败"))
        assertEquals(before, state())
    }

    /** 用 Room 建好 v3 库，把 memories 换成旧版的列并降到版本 v，再经 AppDatabase 的迁移打开。 */
    private fun upgrade(v: Int, cols: String, vararg rows: String): List<MemoryEntity> {
        val app = clean.app
        // Builds the current schema under a per-version file name, then swaps in an old memories
        // table with the extra columns in cols. It inserts one row per entry in rows, appending
        // that entry's values, and sets the file's version to v. Reopening with the app's
        // migrations then upgrades it.
        fun room(vararg m: Migration) = Room.databaseBuilder(app, AppDatabase::class.java, "old$v.db").addMigrations(*m).build()
        // Touching the DAO forces Room to create the database file before it is closed.
        room().also { runBlocking { it.memoryDao().listAll() } }.close()
        SQLiteDatabase.openDatabase(app.getDatabasePath("old$v.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { d ->
            d.execSQL("DROP TABLE memories")
            d.execSQL("CREATE TABLE memories (id TEXT NOT NULL PRIMARY KEY, sessionId TEXT, type TEXT NOT NULL, " +
                "content TEXT NOT NULL, keywords TEXT, importance INTEGER NOT NULL, hits INTEGER NOT NULL, " +
                "createdAt TEXT NOT NULL, updatedAt TEXT NOT NULL$cols)")
            rows.forEachIndexed { i, r ->
                d.execSQL("INSERT INTO memories VALUES ('$i', NULL, 'fact', 'c', NULL, 3, 0, '$PAST', '$PAST'$r)")
            }
            // Sets the file's user_version, which Room reads as the schema version when it opens
            // the database.
            d.version = v
        }
        // The migrations are private fields of AppDatabase, so they are read by reflection.
        val migrations = listOf("MIGRATION_1_2", "MIGRATION_2_3")
            .map { AppDatabase::class.java.getDeclaredField(it).apply { isAccessible = true }.get(null) as Migration }
        val migrated = room(*migrations.toTypedArray())
        return runBlocking { migrated.memoryDao().listAll() }.sortedBy { it.id }.also { migrated.close() }
    }

    @Test fun migrationsUpgradeOldMemories() {
        // A v1 row has no review or classification columns. After migration, reviewAt equals the
        // row's timestamp (PAST here), the count is 0, and semester and course are null.
        val v1 = upgrade(1, "", "").single()
        assertEquals(listOf(PAST, 0, null, null), listOf(v1.reviewAt, v1.reviewCount, v1.semester, v1.course))
        // v2 kept one combined label in semester. Migration splits a title in book-title marks out
        // into course and leaves course null for a plain semester.
        val v2 = upgrade(2, ", reviewAt TEXT, reviewCount INTEGER NOT NULL DEFAULT 0, lastReviewedAt TEXT, semester TEXT",
            ", NULL, 2, NULL, '大二下《数据库》'", ", NULL, 0, NULL, '大三上'")
        assertEquals(listOf("大二下" to "数据库", "大三上" to null), v2.map { it.semester to it.course })
    }
}
