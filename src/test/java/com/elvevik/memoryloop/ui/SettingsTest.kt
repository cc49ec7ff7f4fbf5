/*
 * Compose tests that launch MainActivity, tap into the settings screen and drive it as a user
 * would. They check that edits are stored and shown again after the activity is recreated, that
 * the connection test reports a streamed reply and then an HTTP 500 from a local MockWebServer,
 * and that export-all and clipboard import restore a snapshot. Helpers read current settings and
 * memory contents straight from the repositories with runBlocking. Waits are either for a
 * semantics node to appear or for storage to match, with the UI idled while polling.
 */
package com.elvevik.memoryloop.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvevik.memoryloop.CleanState
import com.elvevik.memoryloop.MainActivity
import com.elvevik.memoryloop.data.AppSettings
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** 设置页（按 Android 的方式启动应用后点进去）：设置落盘、测试连接、导出全部/导入。 */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private val clean = CleanState()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * clean is the outer rule, so its setup runs before the activity is launched and its teardown
     * runs after the activity is closed.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(clean).around(compose)
    /**
     * Port 0 lets the OS pick a free loopback port, and as a rule the server is shut down after
     * each test.
     */
    @get:Rule val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * Reads fresh from the repository on every access, not a cached copy.
     */
    private val stored get() = runBlocking { clean.app.settingsRepo.current() }
    private val memories get() = runBlocking { clean.app.memoryRepo.observeMemories().first() }.map { it.content }
    private val clipboard get() = clean.app.getSystemService(ClipboardManager::class.java)!!

    /**
     * Both hasText calls must match one editable node, the label and the current value, so a value
     * of "" would match any Base URL field.
     */
    private fun baseUrlField(value: String) = hasSetTextAction() and hasText("Base URL") and hasText(value)
    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    // 写入在视图模型的主线程协程里：等的时候也要让主线程跑
    private fun waitStored(ok: (AppSettings) -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); ok(stored) }
    /**
     * Scrolls first because the target may sit below the visible part of the settings screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()  // 对话框里的按钮

    /** 打开设置页，等草稿从存储填好（否则输入会被首次填充盖掉）。 */
    private fun openSettings() {
        compose.onNodeWithText("设置").performClick()
        // Matching the field against the stored URL shows that the draft has been filled in.
        waitFor(baseUrlField(stored.baseUrl))
    }

    @Test
    fun editsAreStoredAndShownAfterRecreate() {
        openSettings()
        compose.onNode(hasSetTextAction() and hasText("Base URL")).performTextReplacement(" https://llm.example.com/v1/")
        click("大")
        // The index depends on the order of the toggles on the screen.
        compose.onAllNodes(isToggleable())[3].performScrollTo().performClick()  // 自动召回
        waitStored { it.baseUrl == "https://llm.example.com/v1" && !it.autoRecall && it.fontScale == 1.18f }
        // After recreate, the values can only come back from storage, not from the old screen
        // state.
        compose.activityRule.scenario.recreate()
        waitFor(baseUrlField("https://llm.example.com/v1"))
        compose.onAllNodes(isToggleable())[3].assertIsOff()
    }

    @Test
    fun connectionTestShowsSuccessThenFailure() {
        runBlocking {
            // These are written before opening settings, so the draft the test waits for already
            // holds the server URL.
            clean.app.settingsRepo.setBaseUrl("http://127.0.0.1:${server.port}/v1")
            clean.app.settingsRepo.setApiKey("sk-test")
        }
        // One SSE delta chunk, then [DONE]. The delta text has a leading space, and the expected
        // message shows it without that space.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream")
            .setBody("data: {\"choices\":[{\"delta\":{\"content\":\" 连通\"}}]}\n\ndata: [DONE]\n\n"))
        // Responses are served in the order they were enqueued, so the second click gets the 500.
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))
        openSettings()
        click("测试连接")
        waitFor(hasText("✅ 连通，模型回了：连通"))
        click("测试连接")
        waitFor(hasText("❌ 失败：HTTP 500", substring = true))
    }

    @Test
    fun exportAllThenImportRestoresAndRejectsNonBackup() {
        val repo = clean.app.memoryRepo
        val kept = runBlocking { repo.addMemory("用户喜欢乌龙茶") }
        openSettings()
        click("导出全部")
        waitFor(hasText("已导出到：", substring = true))
        // Exactly one export file with this prefix must exist.
        val file = repo.knowledgeDir.listFiles { f -> f.name.startsWith("memoryloop_export_") }!!.single()
        // The clipboard must hold exactly the exported text, which the import below reads back.
        assertEquals(file.readText(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap("好")
        // These three changes come after the export, and an overwriting import has to undo all of
        // them.
        runBlocking {
            repo.deleteMemory(kept.id); repo.addMemory("导出后才加的")
            clean.app.settingsRepo.setModel("other-model")
        }
        click("导入"); tap("覆盖导入")
        waitFor(hasText("已恢复：记忆 1 条", substring = true))
        assertEquals(listOf("用户喜欢乌龙茶"), memories)
        // The model value in place at export time comes back in place of "other-model".
        assertEquals("deepseek-chat", stored.model)
        tap("好")
        // Non-backup text replaces the clipboard, so the next import must fail.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "随便一段话"))
        click("导入"); tap("覆盖导入")
        waitFor(hasText("导入失败", substring = true))
        // A failed import leaves the restored memories untouched.
        assertEquals(listOf("用户喜欢乌龙茶"), memories)
    }
}
