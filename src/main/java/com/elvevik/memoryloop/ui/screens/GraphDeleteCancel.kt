/*
 * A no-argument callback object that hands each call to the view model's cancelDeleteMemory.
 */
package com.elvevik.memoryloop.ui.screens

import com.elvevik.memoryloop.ui.MemoryViewModel

/** GraphScreen：取消删除 */
internal class GraphDeleteCancel(
    private val vm: MemoryViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.cancelDeleteMemory()
    }
}
