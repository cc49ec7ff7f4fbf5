/*
 * Boots the real MainActivity under Robolectric with native graphics and saves the first screen as
 * a PNG. When both system properties are given, it sends one chat message to that endpoint and
 * saves a second screenshot. CleanState wipes storage first, so the first screen is the
 * fresh-install one.
 */
package com.elvevik.memoryloop

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README 的启动命令（tools/build.sh start）：在 Robolectric 里按 Android 的方式启动应用（清单里的
 * Application 与启动 Activity），把第一屏画成 target/screens/start.png；给了 Base URL 与一句话时，
 * 再在对话页发出去，等回复与闭环状态，画成 chat.png。不是测试（surefire 不收它）。
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val clean = CleanState()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(clean).around(compose)

    @Test
    fun start() {
        // A relative path, resolved against the working directory of the test JVM.
        val dir = File("target/screens")
        compose.waitForIdle()
        compose.activity.savePng(File(dir, "start.png"))
        val baseUrl = System.getProperty("memoryloop.baseUrl").orEmpty()
        val say = System.getProperty("memoryloop.say").orEmpty()
        // Blank values count as missing, so the chat step runs only when both properties are
        // non-blank.
        if (baseUrl.isBlank() || say.isBlank()) return
        runBlocking { clean.app.settingsRepo.setBaseUrl(baseUrl); clean.app.settingsRepo.setApiKey("local") }
        // The first editable field on the start screen is the chat input.
        compose.onNode(hasSetTextAction()).performTextInput(say)
        compose.onNodeWithContentDescription("发送").performClick()
        // Waits up to 30 seconds for any text containing the archived marker before taking the
        // second screenshot.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("已归档", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.activity.savePng(File(dir, "chat.png"))
        println("screens: " + dir.absoluteFile)
    }
}
