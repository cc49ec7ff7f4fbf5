/*
 * Builds the rows of a lazy list screen in a fixed order: an optional due section, the crunch,
 * dashboard, graph, summary, search and type-filter rows, an optional course filter, and then
 * either an empty-state row or one card per memory. It only reads the states it is given. The
 * mutable edit and delete targets are passed on to per-card actions.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.elvevik.memoryloop.data.MemoryEntity
import com.elvevik.memoryloop.ui.MemoryViewModel

internal class LazyColumnContent(
    private val courses: List<String>,
    private val list: List<MemoryEntity>,
    private val due: State<List<MemoryEntity>>,
    private val vm: MemoryViewModel,
    private val crunchList: State<List<MemoryEntity>>,
    private val showCrunch: MutableState<Boolean>,
    private val navController: NavHostController,
    private val memories: State<List<MemoryEntity>>,
    private val query: State<String>,
    private val typeFilter: State<String?>,
    private val courseFilter: State<String?>,
    private val editing: MutableState<MemoryEntity?>,
    private val deleteTarget: MutableState<MemoryEntity?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The due row is left out entirely when nothing is due, so the following rows move up
        // instead of showing an empty section.
        if (due.value.isNotEmpty()) {
            scope.item { DueSection(due = due, vm = vm) }
        }
        scope.item {
            with(CrunchListItem(crunchList, showCrunch)) { Content() }
        }
        scope.item {
            DashboardEntrySection(navController = navController)
        }
        scope.item {
            GraphEntrySection(navController = navController)
        }
        scope.item {
            MemorySummary(vm = vm, memories = memories)
        }
        scope.item {
            SearchSection(vm = vm, query = query)
        }
        scope.item {
            TypeFilterSection(typeFilter = typeFilter, vm = vm)
        }
        // The course filter row appears only when at least one course exists.
        if (courses.isNotEmpty()) {
            scope.item {
                CourseFilterSection(courses = courses, courseFilter = courseFilter, vm = vm)
            }
        }
        if (list.isEmpty()) {
            scope.item { EmptyState(memories = memories) }
        } else {
            // Rows are keyed by each memory's id so they keep their state when the list is
            // reordered. Lazy list keys must be unique, so duplicate ids in the list would fail
            // here.
            scope.items(
                count = list.size,
                key = { list[it].id },
                contentType = { null },
            ) { index ->
                val m = list[index]
                // Remembering with m as the key keeps the same action objects while the memory is
                // unchanged and creates new ones when it changes.
                val onEdit = remember(m) { EditMemoryAction(editing, m) }
                val onDelete = remember(m) { DeleteMemoryAction(deleteTarget, m) }
                // Only memories tied to a session can navigate to it
                val onNav: (() -> Unit)? = if (m.sessionId != null) {
                    OpenChatAction(navController, m)
                } else {
                    null
                }
                MemoryCard(m, onEdit, onDelete, onNav)
            }
        }
    }
}
