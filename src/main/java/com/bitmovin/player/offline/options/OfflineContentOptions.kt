/*
 * Models the downloadable tracks of one offline content as video, audio and text lists, plus an
 * optional thumbnail entry. Each entry holds an id, a stream key, a download state and an action
 * the user sets. Null lists become empty lists, but null entries inside them are kept;
 * OfflineOptionsResolver drops those when it flattens the lists.
 */
package com.bitmovin.player.offline.options

import com.google.android.exoplayer2.offline.StreamKey

/** The tracks of a content a user can download or delete, each with its state and chosen action. */
class OfflineContentOptions(
    videoOptions: List<VideoOfflineOptionEntry?>?,
    audioOptions: List<AudioOfflineOptionEntry?>?,
    textOptions: List<TextOfflineOptionEntry?>?,
    val thumbnailOption: ThumbnailOfflineOptionEntry?
) {
    /**
     * Because null lists become empty, readers need no null check on a list, though its elements
     * may still be null.
     */
    val videoOptions: List<VideoOfflineOptionEntry?> = videoOptions.orEmpty()
    val audioOptions: List<AudioOfflineOptionEntry?> = audioOptions.orEmpty()
    val textOptions: List<TextOfflineOptionEntry?> = textOptions.orEmpty()
}

enum class OfflineOptionEntryState { NOT_DOWNLOADED, SUSPENDED, DELETING, DOWNLOADED, DOWNLOADING, FAILED }

enum class OfflineOptionEntryAction { DOWNLOAD, DELETE }

/** One track to choose: its key, its download state and the action the user sets on it. */
abstract class OfflineOptionEntry(val id: String?, private val streamKey: StreamKey?, val state: OfflineOptionEntryState?) {
    /**
     * Null means no action is chosen; callers set DOWNLOAD or DELETE.
     */
    var action: OfflineOptionEntryAction? = null

    /**
     * Throws a null-pointer exception when the entry was built with a null key.
     */
    fun getStreamKey(): StreamKey = streamKey!!
}

class VideoOfflineOptionEntry(
    id: String?, val index: Int, val label: String?, val languageTag: String?, val language: String?,
    val height: Int, val width: Int, val bitrate: Float, streamKey: StreamKey?, state: OfflineOptionEntryState?
) : OfflineOptionEntry(id, streamKey, state)

class AudioOfflineOptionEntry(
    id: String?, val index: Int, val label: String?, val languageTag: String?, val language: String?,
    val bitrate: Int, val maxBitrate: Int, streamKey: StreamKey?, state: OfflineOptionEntryState?
) : OfflineOptionEntry(id, streamKey, state)

class TextOfflineOptionEntry(
    id: String?, val index: Int, val label: String?, val languageTag: String?, val language: String?,
    streamKey: StreamKey?, state: OfflineOptionEntryState?
) : OfflineOptionEntry(id, streamKey, state)

/**
 * Its constructor requires a non-null key, so getStreamKey on a thumbnail entry cannot fail.
 */
class ThumbnailOfflineOptionEntry(id: String?, streamKey: StreamKey, state: OfflineOptionEntryState?) :
    OfflineOptionEntry(id, streamKey, state)
