/*
 * Returns an archive's session id, typed as Any, through a reusable function object.
 */
package com.elvevik.memoryloop.ui.screens

import com.elvevik.memoryloop.data.ArchiveEntity

internal object ArchiveSessionIdSelector : Function1<ArchiveEntity, Any> {
    override fun invoke(archive: ArchiveEntity): Any {
        return archive.sessionId
    }
}
