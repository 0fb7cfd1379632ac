package com.bitmovin.player.offline.download

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.bitmovin.player.download.OfflineDownloadManager
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineStreamKey
import com.bitmovin.player.offline.getContentPrefix
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.bitmovin.player.offline.options.OfflineOptionsFactory
import com.bitmovin.player.offline.options.ThumbnailOfflineOptionEntry
import com.bitmovin.player.offline.options.VideoOfflineOptionEntry
import com.bitmovin.player.util.ContentType.MimeType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.StreamKey
import java.util.UUID

/**
 * Builds the stream id for the provided content id and offline content.
 *
 * @param contentId
 * @param content
 * @return A stream id.
 */
internal fun contentKeyFor(contentId: String, content: OfflineContent): String {
    // Ids built this way are unique per content only if getContentPrefix differs between contents,
    // since the prefix is joined to the id directly.
    return withContentPrefix(contentId, content)
}

/**
 * Prepends the prefix of [content] to [contentId].
 */
private fun withContentPrefix(contentId: String, content: OfflineContent): String =
    getContentPrefix(content) + contentId

/**
 * Converts [streamKey] to a `period:group:track` string.
 */
private fun streamKeyToString(streamKey: StreamKey): String =
    "${streamKey.periodIndex}:${streamKey.groupIndex}:${streamKey.trackIndex}"

/**
 * Converts [streamKey] to a readable string.
 */
internal fun streamKeyToId(streamKey: StreamKey) = streamKeyToString(streamKey)

/**
 * Converts [streamKey] to a string and adds a prefix for offline.
 */
internal fun streamIdFor(streamKey: StreamKey, content: OfflineContent): String =
    withContentPrefix(streamKeyToString(streamKey), content)

/**
 * Returns Video, Audio, Subtitle and Thumbnail options corresponding to the given [state].
 * [thumbnailEntry] won't be modified.
 */
@Suppress("TooManyFunctions")
internal fun createOptionsFor(state: OfflineOptionEntryState, thumbnailEntry: ThumbnailOfflineOptionEntry?) =
    OfflineOptionsFactory.createContentOptions(
        listOf(
            OfflineOptionsFactory.createVideoEntry(
                UUID.randomUUID().toString(),
                -1,
                null,
                null,
                null,
                -1,
                -1,
                -1f,
                StreamKey(0, 0, 0),
                state
            )
        ),
        emptyList(),
        emptyList(),
        thumbnailEntry
    )

/**
 * Converts download state integers to [OfflineOptionEntryState].
 */
internal fun stateFromInt(state: Int): OfflineOptionEntryState {
    // Queued and restarting both map to SUSPENDED; any unknown value, including STATE_STOPPED,
    // maps to NOT_DOWNLOADED.
    return when (state) {
        Download.STATE_QUEUED,
        Download.STATE_RESTARTING -> OfflineOptionEntryState.SUSPENDED
        Download.STATE_REMOVING -> OfflineOptionEntryState.DELETING
        Download.STATE_COMPLETED -> OfflineOptionEntryState.DOWNLOADED
        Download.STATE_DOWNLOADING -> OfflineOptionEntryState.DOWNLOADING
        // A FAILED result outlives a later STATE_QUEUED only through resolveState; this mapping
        // alone would make it SUSPENDED.
        Download.STATE_FAILED -> OfflineOptionEntryState.FAILED
        else -> OfflineOptionEntryState.NOT_DOWNLOADED
    }
}

/**
 * Resolves the final state to be used for option entry.
 * A FAILED state is kept while the download is queued; otherwise the state follows [downloadState].
 * @param oldState
 * @param downloadState
 */
internal fun resolveState(oldState: OfflineOptionEntryState, downloadState: Int): OfflineOptionEntryState {
    // FAILED is kept when the download comes back as queued, so a retry does not hide the failure.
    // For example, FAILED then STATE_QUEUED stays FAILED, and FAILED then STATE_DOWNLOADING
    // becomes DOWNLOADING.
    return if (oldState == OfflineOptionEntryState.FAILED && downloadState == Download.STATE_QUEUED) {
        OfflineOptionEntryState.FAILED
    } else {
        // Any other pairing follows the plain mapping, so SUSPENDED then STATE_STOPPED becomes
        // NOT_DOWNLOADED.
        stateFromInt(downloadState)
    }
}

/**
 * Returns the action set on the first video entry, which stays null until one is set.
 */
internal fun getVideoAction(offlineContentOptions: OfflineContentOptions): OfflineOptionEntryAction? {
    // Expects at least one video option whose first entry is a VideoOfflineOptionEntry. An empty
    // list throws IndexOutOfBoundsException, and any other entry type throws ClassCastException.
    return (offlineContentOptions.videoOptions[0] as VideoOfflineOptionEntry).action
}

/**
 * Returns a handler from the given thread.
 * @param handlerThread
 * @return A handler instance
 */
internal fun createHandler(handlerThread: HandlerThread): Handler {
    // The thread must already be started, or its looper is null.
    return Handler(handlerThread.looper)
}

/**
 * The tracker is built on the given manager with the update interval as passed, in milliseconds.
 */
internal fun createProgressTracker(downloadManager: OfflineDownloadManager, updateIntervalMs: Long): DownloadProgressTracker {
    return DownloadProgressTracker(downloadManager, updateIntervalMs)
}

/**
 * The thread comes back unstarted; start it before createHandler(handlerThread), or its looper is
 * null.
 */
internal fun createHandlerThread(name: String): HandlerThread = HandlerThread(name)

/**
 * Messages posted to this handler run on the looper's thread.
 */
internal fun createHandler(looper: Looper): Handler = Handler(looper)

/**
 * Relative weight of a download in overall progress: video 10, audio 4, text and WebVTT 1,
 * anything else 5.
 */
internal fun Download.getProgressWeight(): Int {
    // Checked before the stream keys, so a WebVTT file weighs 1 whatever its keys hold.
    if (this.request.mimeType == MimeType.WebVtt.value) {
        return 1
    }

    // Only an OfflineStreamKey carries a type; other keys or an empty key list fall back to weight
    // 5.
    return when ((this.request.streamKeys.firstOrNull() as? OfflineStreamKey)?.type) {
        // For example, one video and one audio download weigh 10 and 4, so the video makes up 10
        // of 14 parts of the progress.
        C.TRACK_TYPE_VIDEO -> 10
        C.TRACK_TYPE_AUDIO -> 4
        // Text tracks weigh the same as a WebVTT file.
        C.TRACK_TYPE_TEXT -> 1
        else -> 5
    }
}
