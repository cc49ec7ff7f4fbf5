/*
 * A plain () -> Unit callback whose every call goes to the view model's confirmDeleteMemory.
 */
package com.elvevik.memoryloop.ui.screens

import com.elvevik.memoryloop.ui.MemoryViewModel

/** GraphScreen：确认删除 */
internal class GraphDeleteConfirm(
    private val vm: MemoryViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.confirmDeleteMemory()
    }
}
