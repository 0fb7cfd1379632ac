package com.bitmovin.player.offline

import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntry

/** The video, audio and text entries of the options, in that order. */
object OfflineOptionsResolver {
    /**
     * Null entries are skipped, and the thumbnail option never appears in the result.
     */
    @JvmStatic
    fun resolve(options: OfflineContentOptions): List<OfflineOptionEntry> =
        listOf(options.videoOptions, options.audioOptions, options.textOptions).flatMap { it.orEmpty().filterNotNull() }
}
