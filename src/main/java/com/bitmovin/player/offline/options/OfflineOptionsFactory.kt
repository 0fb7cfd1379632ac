/*
 * A static factory that builds offline option entries and the OfflineContentOptions holding them,
 * passing every argument unchanged to the matching constructor. @JvmStatic lets Java callers use
 * these as plain static methods. Entry lists, and the elements in them, may be null and are stored
 * as given.
 */
package com.bitmovin.player.offline.options

import com.google.android.exoplayer2.offline.StreamKey

object OfflineOptionsFactory {
    @JvmStatic
    fun createContentOptions(
        videoEntries: List<VideoOfflineOptionEntry?>?,
        audioEntries: List<AudioOfflineOptionEntry?>?,
        textEntries: List<TextOfflineOptionEntry?>?,
        thumbnailEntry: ThumbnailOfflineOptionEntry?
    ): OfflineContentOptions {
        return OfflineContentOptions(
            videoEntries,
            audioEntries,
            textEntries,
            thumbnailEntry
        )
    }

    /**
     * Video entries carry height, width and a Float bitrate. The arguments follow the
     * constructor's order, so swapping height and width here would still compile.
     */
    @JvmStatic
    fun createVideoEntry(
        id: String?,
        index: Int,
        label: String?,
        languageTag: String?,
        language: String?,
        height: Int,
        width: Int,
        bitrate: Float,
        streamKey: StreamKey?,
        state: OfflineOptionEntryState?
    ): VideoOfflineOptionEntry {
        return VideoOfflineOptionEntry(
            id,
            index,
            label,
            languageTag,
            language,
            height,
            width,
            bitrate,
            streamKey,
            state
        )
    }

    /**
     * Audio entries take an Int bitrate and an Int maxBitrate instead of dimensions.
     */
    @JvmStatic
    fun createAudioEntry(
        id: String?,
        index: Int,
        label: String?,
        languageTag: String?,
        language: String?,
        bitrate: Int,
        maxBitrate: Int,
        streamKey: StreamKey?,
        state: OfflineOptionEntryState?
    ): AudioOfflineOptionEntry {
        return AudioOfflineOptionEntry(
            id,
            index,
            label,
            languageTag,
            language,
            bitrate,
            maxBitrate,
            streamKey,
            state
        )
    }

    @JvmStatic
    fun createTextEntry(
        id: String?,
        index: Int,
        label: String?,
        languageTag: String?,
        language: String?,
        streamKey: StreamKey?,
        state: OfflineOptionEntryState?
    ): TextOfflineOptionEntry {
        return TextOfflineOptionEntry(
            id,
            index,
            label,
            languageTag,
            language,
            streamKey,
            state
        )
    }

    @JvmStatic
    fun createThumbnailEntry(
        id: String?,
        state: OfflineOptionEntryState?
    ): ThumbnailOfflineOptionEntry {
        // Every thumbnail entry gets the same StreamKey, with period, group and track index 0,
        // whatever its id.
        return ThumbnailOfflineOptionEntry(
            id,
            StreamKey(0, 0, 0),
            state
        )
    }

    /**
     * Exposes the entry's getStreamKey() as a Kotlin property; Java reaches it as a static getter
     * that takes the entry.
     */
    @JvmStatic
    val OfflineOptionEntry.streamKey: StreamKey
        get() = this.getStreamKey()
}
