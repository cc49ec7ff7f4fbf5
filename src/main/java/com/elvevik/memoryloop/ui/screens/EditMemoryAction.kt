/*
 * Invoking this callback stores its bound entity in the shared editing state, where readers of
 * that state see it.
 */
package com.elvevik.memoryloop.ui.screens

import androidx.compose.runtime.MutableState
import com.elvevik.memoryloop.data.MemoryEntity

internal class EditMemoryAction(
    private val editing: MutableState<MemoryEntity?>,
    private val entity: MemoryEntity
) : Function0<Unit> {
    override fun invoke() {
        editing.value = entity
    }
}
