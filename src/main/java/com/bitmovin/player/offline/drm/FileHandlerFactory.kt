/*
 * Returns a new DrmFileStore wrapping the given file on each call.
 */
package com.bitmovin.player.offline.drm

import java.io.File

internal object FileHandlerFactory {
    fun createHandler(file: File): DrmFileStore {
        return DrmFileStore(file)
    }
}
