/*
 * Shows the memory graph in a WebView under a top bar that displays node and edge counts, with an
 * edit-mode toggle and a confirmation dialog for deleting a memory. Graph JSON and the pending
 * deletion come from MemoryViewModel as StateFlows. createGraphWebView builds the WebView once and
 * receives wvRef; updateGraphWebView pushes font scale, JSON and edit mode on later
 * recompositions. Edit mode is local state that reaches the page both through that update and
 * through a direct JavaScript call.
 */
package com.elvevik.memoryloop.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.elvevik.memoryloop.ui.MemoryViewModel
import com.elvevik.memoryloop.ui.theme.LocalAppFontScale
import org.json.JSONObject

@Composable
fun GraphScreen(navController: NavHostController, vm: MemoryViewModel = viewModel()) {
    // Each new graph value recomposes the screen, rerunning the count block below and
    // AndroidView's update.
    val graphJson by vm.graphData.collectAsState()
    val fontScale = LocalAppFontScale.current
    // Recounted only when graphJson changes. Missing "nodes" or "edges" arrays count as 0, and
    // unparsable or non-object JSON shows 0 to 0 instead of throwing during composition.
    // graphJson is escaped for a single-quoted JS string: each "\x" is undone to "x" before parsing.
    val (nodeCount, edgeCount) = remember(graphJson) {
        try {
            val root = JSONObject(graphJson.replace(Regex("""\\(.)"""), "\$1"))
            val nodes = root.optJSONArray("nodes")
            val edges = root.optJSONArray("edges")
            (nodes?.length() ?: 0) to (edges?.length() ?: 0)
        } catch (e: Exception) { 0 to 0 }
    }
    // Held with remember rather than rememberSaveable, so edit mode resets to off when the
    // activity is recreated.
    var editMode by remember { mutableStateOf(false) }
    // Keeps the WebView reachable from code outside AndroidView; it stays null until something
    // assigns it.
    val wvRef = remember { mutableStateOf<WebView?>(null) }
    val pendingDelete by vm.pendingDeleteMemory.collectAsState()

    // Reruns on every toggle; if wvRef is still null the safe call skips it, and the empty
    // callback discards the script's result.
    LaunchedEffect(editMode) {
        wvRef.value?.evaluateJavascript("window.__setEditMode(${if (editMode) "true" else "false"})") {}
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { GraphScreenTitle(nodeCount, edgeCount) },
                navigationIcon = {
                    GraphScreenNavigationIcon(navController)
                },
                actions = {
                    GraphScreenActions(
                        navController = navController,
                        editMode = editMode,
                        onEditModeChange = { editMode = it },
                    )
                },
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // factory runs once for this view; update runs after it and again whenever fontScale,
            // graphJson or editMode change.
            AndroidView(
                factory = { ctx -> createGraphWebView(ctx, navController, vm, wvRef) },
                modifier = Modifier.fillMaxSize(),
                update = { wv -> updateGraphWebView(wv, fontScale, graphJson, editMode) },
            )
            // Drawn over the WebView, centered at the top, only while edit mode is on.
            if (editMode) {
                Surface(
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
                    shape = MaterialTheme.shapes.small,
                    tonalElevation = 2.dp,
                ) {
                    GraphEditModeBanner()
                }
            }
        }
    }

    // Stays open while the view model holds a pending memory; tapping outside calls
    // cancelDeleteMemory directly, while the cancel button goes through onDismissDelete.
    if (pendingDelete != null) {
        AlertDialog(
            onDismissRequest = { vm.cancelDeleteMemory() },
            confirmButton = {
                TextButton(onClick = { onConfirmDelete(vm) }) {
                    GraphConfirmDeleteLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { onDismissDelete(vm) }) {
                    GraphCancelDeleteLabel()
                }
            },
            title = { GraphDeleteDialogTitle() },
            text = { GraphDeleteDialogText() }
        )
    }
}
