/*
 * Launches MainActivity from a clean state and walks the top-level navigation, checking one known
 * text on each destination.
 */
package com.elvevik.memoryloop

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** 按 Android 的方式启动（启动 Activity）：壳子在，三个顶层页面都能打开。 */
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * As the outer rule, CleanState's setup runs before the compose rule launches the activity,
     * and its teardown runs after the activity closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(CleanState()).around(compose)

    @Test
    fun shellOpensEachTopLevelDestination() {
        compose.onNodeWithText("记忆闭环").assertExists()
        compose.onNodeWithText("记忆").performClick()
        // The memory page opens with the onboarding dialog here, so it must be skipped before the
        // title can be found. Skipping imports no samples, which is why the title shows 0.
        compose.onNodeWithText("跳过").performClick()
        compose.onNodeWithText("记忆 · 0").assertExists()
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("Base URL").assertExists()
        compose.onNodeWithText("对话").performClick()
        compose.onNodeWithText("输入消息…").assertExists()
    }
}
