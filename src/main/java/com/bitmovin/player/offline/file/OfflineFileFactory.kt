/*
 * Builds a TrackStateStore backed by the given file.
 */
package com.bitmovin.player.offline.file

import java.io.File

internal fun create(file: File): TrackStateStore {
    return TrackStateStore(file)
}
