/*
 * Provides window lookups on the player's timeline and tracks which SCTE tags have already been
 * turned into metadata. collectNewMetadata updates the caller's set as a side effect, so repeated
 * calls with the same set convert each tag only once.
 */
package com.bitmovin.player.metadata.hls

import com.bitmovin.player.model.Metadata
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.util.scte.ScteTagConverter
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.hls.playlist.ScteTag

internal object ScteMetadataUtils {

    fun collectNewMetadata(
        tagList: List<ScteTag>,
        emittedTags: HashSet<ScteTag>,
    ): List<Metadata> {
        return emittedTags.toNewMetadata(tagList)
    }

    private fun findCurrentWindow(player: PlayerController): Timeline.Window? {
        // Returns null for an index outside the timeline, for example any index when windowCount
        // is 0.
        return if (player.currentWindowIndex in 0 until player.currentTimeline.windowCount) {
            player.currentTimeline.fetchWindow(player.currentWindowIndex)
        } else null
    }

    fun getCurrentWindow(player: PlayerController): Timeline.Window? {
        return findCurrentWindow(player)
    }

    fun getWindowAt(timeline: Timeline, windowIndex: Int): Timeline.Window {
        return timeline.fetchWindow(windowIndex)
    }

    private fun Timeline.fetchWindow(windowIndex: Int): Timeline.Window {
        // Allocates a new Window on each call rather than reusing one.
        return Timeline.Window().also { getWindow(windowIndex, it) }
    }

    // Marks tags not seen before as emitted and converts them to metadata
    private fun HashSet<ScteTag>.toNewMetadata(tagList: List<ScteTag>): List<Metadata> {
        // The filter runs before any tag is added to the set, so a tag appearing twice in the same
        // list is converted twice.
        val newTags = tagList.filter { tag ->
            !contains(tag)
        }
        return ArrayList<Metadata>(newTags.size).also { metadataList ->
            newTags.forEach { tag ->
                add(tag)
                metadataList.add(ScteTagConverter.convert(tag))
            }
        }
    }
}
