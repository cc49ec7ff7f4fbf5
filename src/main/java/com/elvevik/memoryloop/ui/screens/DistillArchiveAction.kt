/*
 * Click handler that asks the view model to distill the captured archive's session.
 */
package com.elvevik.memoryloop.ui.screens

import com.elvevik.memoryloop.data.ArchiveEntity
import com.elvevik.memoryloop.ui.MemoryViewModel

internal class DistillArchiveAction(
    private val vm: MemoryViewModel,
    private val a: ArchiveEntity,
) : () -> Unit {
    override fun invoke() {
        vm.distill(a.sessionId)
    }
}
