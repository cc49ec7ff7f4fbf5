/*
 * Shared test helpers: a JUnit rule that resets the app's process-wide storage before each test,
 * and an extension that draws an activity's window into a PNG file.
 */
package com.elvevik.memoryloop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.elvevik.memoryloop.data.dataStore
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * 每个测试从干净状态开始：AppDatabase 与 DataStore 是进程内单例，会带着上一个测试的数据。
 * 放在启动 Activity 的规则外层（RuleChain.outerRule）。
 */
class CleanState : ExternalResource() {
    /**
     * Read on each access, so it is the application Robolectric created for the current test.
     */
    val app: MemoryLoopApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Room 不许在主线程清表，Robolectric 的测试线程就是主线程
        thread { app.database.clearAllTables() }.join()
        runBlocking { app.dataStore.edit { it.clear() } }
        // The repository writes archives, exports and backups under files/knowledge, so removing
        // it keeps file assertions from seeing an earlier test's output.
        File(app.filesDir, "knowledge").deleteRecursively()
    }
}

/** 把 Activity 当前画面画成 PNG（需 @GraphicsMode(NATIVE)）。 */
fun Activity.savePng(file: File) {
    val root = window.decorView
    // The decor view must already be laid out; Bitmap.createBitmap throws on a zero width or
    // height.
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    file.parentFile?.mkdirs()
    // use closes the stream even if compression fails. The quality value is ignored for lossless
    // PNG.
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
