/*
 * Gives a WebView page's JavaScript entry points that turn page actions into navigation and
 * view-model calls. Navigation is posted through one shared main-looper Handler. Those methods
 * return whether the post was queued, not whether navigation worked. Delete, edge and toast calls
 * reach the view model directly on the calling thread.
 */
package com.elvevik.memoryloop.ui.screens

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.navigation.NavHostController
import com.elvevik.memoryloop.ui.MemoryViewModel
import kotlinx.coroutines.Job

internal class GraphBridge(
    private val nav: NavHostController,
    private val vm: MemoryViewModel,
) {
    // JavaScript calls arrive off the main thread; navigation is posted here.
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun openMemory(id: String): Boolean {
        return main.post {
            try {
                Log.i("GraphBridge", "openMemory called id=$id")
                // Pops back to the existing memory entry, keeping it, so the edit route lands on
                // top of it.
                nav.popBackStack("memory", inclusive = false)
                // Empty focus with create=0 opens the given id for editing.
                nav.navigate("memory?focus=&edit=$id&create=0") {
                    launchSingleTop = true
                }
                Log.i("GraphBridge", "openMemory navigated id=$id")
            } catch (e: Exception) {
                Log.e("GraphBridge", "openMemory failed: ${e.message}", e)
                vm.notify("跳转失败：${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun reportPositions(json: String) {
        Log.i("GraphBridge", "nodePositions $json")
    }

    @JavascriptInterface
    fun editMemory(id: String): Boolean {
        return main.post {
            try {
                // Unlike openMemory, there is no pop or single-top, so repeated calls stack
                // entries.
                nav.navigate("memory?focus=&edit=$id&create=0")
            } catch (e: Exception) {
                Log.e("GraphBridge", "editMemory failed: ${e.message}", e)
                vm.notify("跳转失败：${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun deleteMemory(id: String) {
        vm.requestDeleteMemory(id)
    }

    @JavascriptInterface
    fun requestAddNode(): Boolean {
        return main.post {
            // Empty edit with create=1 opens the screen for a new node.
            nav.navigate("memory?focus=&edit=&create=1")
        }
    }

    @JavascriptInterface
    fun createEdge(a: String, b: String): Job {
        return vm.addManualEdge(a, b)
    }

    @JavascriptInterface
    fun deleteEdge(a: String, b: String): Job {
        return vm.deleteEdge(a, b)
    }

    @JavascriptInterface
    fun toast(msg: String) {
        vm.notify(msg)
    }
}
