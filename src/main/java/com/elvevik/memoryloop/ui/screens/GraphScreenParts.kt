package com.elvevik.memoryloop.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.elvevik.memoryloop.ui.MemoryViewModel

/** 标题：节点数与连线数 */
@Composable
internal fun GraphScreenTitle(nodeCount: Int, edgeCount: Int) {
    Text("知识图谱 · $nodeCount 节点 · $edgeCount 连线")
}

@Composable
internal fun GraphScreenNavigationIcon(navController: NavHostController) {
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
    }
}

/** 顶栏动作：切换编辑模式、新增节点（即新增一条记忆） */
@Composable
internal fun GraphScreenActions(
    navController: NavHostController,
    editMode: Boolean,
    onEditModeChange: (Boolean) -> Unit,
) {
    TextButton(onClick = { onEditModeChange(!editMode) }) {
        Text(if (editMode) "完成" else "编辑")
    }
    IconButton(onClick = { navController.navigate("memory?focus=&edit=&create=1") }) {
        Icon(Icons.Filled.Add, contentDescription = "新增节点")
    }
}

@Composable
internal fun GraphEditModeBanner() {
    Text(
        "编辑模式：依次点两个节点连线，点连线删除",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium
    )
}

internal fun onConfirmDelete(vm: MemoryViewModel) = GraphDeleteConfirm(vm)()

internal fun onDismissDelete(vm: MemoryViewModel) = GraphDeleteCancel(vm)()

@Composable
internal fun GraphConfirmDeleteLabel() {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun GraphCancelDeleteLabel() {
    Text("取消")
}

@Composable
internal fun GraphDeleteDialogTitle() {
    Text("删除记忆")
}

@Composable
internal fun GraphDeleteDialogText() {
    Text("确定删除这条记忆吗？它的连线也会一起消失，删除后无法恢复。")
}

/**
 * 图谱页面：assets/graph.html，桥接对象在页面里叫 `Android`。
 * 页面加载完成前 update 发出的脚本会落空，所以最近一次脚本记在 tag 里，加载完再补发一次。
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun createGraphWebView(
    ctx: Context,
    navController: NavHostController,
    vm: MemoryViewModel,
    wvRef: MutableState<WebView?>,
): WebView = WebView(ctx).apply {
    settings.javaScriptEnabled = true
    addJavascriptInterface(GraphBridge(navController, vm), "Android")
    webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            (view.tag as? String)?.let { view.evaluateJavascript(it, null) }
        }
    }
    loadUrl("file:///android_asset/graph.html")
    wvRef.value = this
}

/** graphJson 已按单引号 JS 字符串转义（见 MemoryViewModel.buildGraphJson），原样嵌入。 */
internal fun updateGraphWebView(wv: WebView, fontScale: Float, graphJson: String, editMode: Boolean) {
    val js = "window.__setGraph && window.__setGraph('$graphJson', $fontScale, $editMode)"
    wv.tag = js
    wv.evaluateJavascript(js, null)
}
