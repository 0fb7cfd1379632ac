/*
 * Builds selectable video, audio and text options from the first period's track groups of the
 * prepared download helper. It turns the selections into one download request or deletion id per
 * stream key, and keeps each key's state in a lazily created OptionStateStore. Download callbacks
 * update or reset those stored states, chosen by the request's mime type, and notify listeners
 * only when a state really changed. applyTrackStates seeds the store from persisted tracks, while
 * subclasses supply the mime type, the source-to-key mapping and an optional group remapping.
 */
package com.bitmovin.player.offline.download

import android.content.Context
import com.bitmovin.player.offline.DownloadDataCodec
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineOptionsResolver
import com.bitmovin.player.offline.OfflineStreamKey
import com.bitmovin.player.offline.file.DownloadSource
import com.bitmovin.player.offline.file.OfflineTrack
import com.bitmovin.player.offline.options.AudioOfflineOptionEntry
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.options.OfflineOptionEntryAction
import com.bitmovin.player.offline.options.OfflineOptionEntryState
import com.bitmovin.player.offline.options.OfflineOptionsFactory
import com.bitmovin.player.offline.options.TextOfflineOptionEntry
import com.bitmovin.player.offline.options.ThumbnailOfflineOptionEntry
import com.bitmovin.player.offline.options.VideoOfflineOptionEntry
import com.bitmovin.player.util.ContentType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.TrackGroupArray

internal abstract class OfflineDownloadHandler(
    offlineContent: OfflineContent,
    userAgent: String,
    context: Context,
    contentIndex: Int,
) : BaseDownloadTracker(offlineContent, userAgent, context, contentIndex) {

    /**
     * Backing field for store, created on the first read; release only clears it, so the same
     * instance is kept afterwards.
     */
    private var _store: OptionStateStore? = null
    val store: OptionStateStore
        get() = _store ?: OptionStateStore().also { _store = it }

    /**
     * Throws IllegalStateException until isPrepared is true, and reads track groups of period 0
     * only.
     */
    override fun getOptions(): OfflineContentOptions {
        if (!isPrepared) {
            throw IllegalStateException("DownloadHandler not prepared")
        }

        val thumbnailEntry: ThumbnailOfflineOptionEntry? = thumbnailEntry

        val trackGroups = downloadHelper.getTrackGroups(0)
        // This is an identity check against the EMPTY singleton: the content counts as a single
        // option stored under key (0, 0, 0), whereas any other empty array reaches
        // buildTrackEntries and yields empty entry lists.
        if (trackGroups === TrackGroupArray.EMPTY) {
            val state: OfflineOptionEntryState = store.getState(StreamKey(0, 0, 0))
            return createOptionsFor(state, thumbnailEntry)
        }

        val periodIndex = 0
        val (videoEntries, audioEntries, subtitleEntries) = buildTrackEntries(trackGroups, periodIndex)

        return OfflineOptionsFactory.createContentOptions(
            videoEntries = videoEntries,
            audioEntries = audioEntries,
            textEntries = subtitleEntries,
            thumbnailEntry = thumbnailEntry,
        )
    }

    override fun initialize() {
        // No additional setup needed.
    }

    /**
     * Set on every per-stream request built by createDownloadRequests.
     */
    protected abstract val mimeType: String

    override fun onDownloadRemoved(download: Download) {
        OfflineUtils.getLogger().debug("Download ${download.request.id} removed")

        super.onDownloadRemoved(download)

        // DASH, HLS and SmoothStreaming requests reset per-key states, WebVTT resets the base
        // tracker's state, and any other mime type never notifies.
        val skipNotification = when (download.request.mimeType) {
            ContentType.Dash.value, ContentType.Hls.value, ContentType.SmoothStreaming.value -> {
                !resetKeyStates(download)
            }

            ContentType.MimeType.WebVtt.value -> {
                !resetState()
            }

            else -> {
                true
            }
        }

        if (skipNotification) {
            return
        }

        // An incomplete tracker reports downloading and a complete one reports finished.
        if (progressTracker.hasTasks()) {
            notifyDownloading()
        } else {
            notifyFinished()
        }
    }

    /**
     * Sets every key of the request to NOT_DOWNLOADED and reports whether any of them held another
     * state. For example, keys A (DOWNLOADED) and B (NOT_DOWNLOADED) both end up NOT_DOWNLOADED
     * and the result is true. A request without keys covers the whole content, so the store is
     * emptied, the base state is reset and the result is always true.
     */
    private fun resetKeyStates(download: Download): Boolean {
        val keys = download.request.streamKeys
        if (keys.isEmpty()) {
            store.clear()
            state = OfflineOptionEntryState.NOT_DOWNLOADED
            return true
        }

        // The old states are read before the loop overwrites them; otherwise the check would only
        // ever see NOT_DOWNLOADED.
        val oldStates = keys.map { store.getState(it) }
        val stateChanged = oldStates.any { it != OfflineOptionEntryState.NOT_DOWNLOADED }

        for (key in keys) {
            store.setState(key, OfflineOptionEntryState.NOT_DOWNLOADED)
        }

        return stateChanged
    }

    override fun onDownloadStateChanged(download: Download) {
        super.onDownloadStateChanged(download)

        OfflineUtils.getLogger().debug("Download changed for ${download.request.id} to ${download.state}")

        val skipNotification = when (download.request.mimeType) {
            ContentType.Dash.value, ContentType.Hls.value, ContentType.SmoothStreaming.value -> {
                !updateKeyStates(download)
            }

            ContentType.MimeType.WebVtt.value -> {
                !updateState(download)
            }

            else -> {
                true
            }
        }

        if (skipNotification) {
            return
        }

        // A completed download sends no notification from this method.
        if (download.state != Download.STATE_COMPLETED) {
            notifyDownloading()
        }
    }

    /**
     * Moves each key's stored state on via resolveState and returns true if at least one key
     * changed; every key is written even after a change is found.
     */
    private fun updateKeyStates(download: Download): Boolean {
        val request = download.request
        val requestKeys = request.streamKeys
        // A request with no stream keys stands for the whole content, so the keys come from the
        // currently resolved options; this goes through getOptions and throws if not prepared.
        val keys = if (requestKeys.isEmpty()) {
            OfflineOptionsResolver.resolve(getOptions())
                .map { it.getStreamKey() }
                .toMutableList()
        } else {
            request.streamKeys.toMutableList()
        }

        var notifyListener = false
        for (key in keys) {
            val oldState = store.getState(key)
            val newState = resolveState(oldState, download.state)
            notifyListener = notifyListener || oldState != newState
            store.setState(key, newState)
        }
        return notifyListener
    }

    override fun release() {
        super.release()

        // Runs after the base release; the store object is kept but emptied.
        store.clear()
    }

    private fun getDownloadStreamKeys(options: OfflineContentOptions): List<StreamKey> {
        val entries = OfflineOptionsResolver.resolve(options)
        return OfflineUtils.selectStreamKeys(entries, OfflineOptionEntryAction.DOWNLOAD)
    }

    private fun getDeleteStreamKeys(options: OfflineContentOptions): List<StreamKey> {
        val entries = OfflineOptionsResolver.resolve(options)
        return OfflineUtils.selectStreamKeys(entries, OfflineOptionEntryAction.DELETE)
    }

    /**
     * Appends one stream id per key whose selected action is DELETE, after the base tracker's ids.
     */
    override fun getDeletionKeys(offlineContentOptions: OfflineContentOptions): List<String> {
        val streamKeys = getDeleteStreamKeys(offlineContentOptions)
        val ids = super.getDeletionKeys(offlineContentOptions).toMutableList()
        for (key in streamKeys) {
            ids.add(toStreamId(key))
        }

        return ids
    }

    /**
     * After the base requests, adds one request per key whose action is DOWNLOAD, each carrying
     * only that key, the shared sourceUri, the subclass mime type and the encoded content and
     * index. Ids come from toStreamId, as in getDeletionKeys.
     */
    override fun createDownloadRequests(offlineContentOptions: OfflineContentOptions): List<DownloadRequest> {
        val streamKeys = getDownloadStreamKeys(offlineContentOptions)
        val requests = super.createDownloadRequests(offlineContentOptions).toMutableList()

        val data = DownloadDataCodec.encode(offlineContent, this.contentIndex)
        for (key in streamKeys) {
            requests.add(
                DownloadRequest.Builder(
                    toStreamId(key),
                    sourceUri,
                )
                    .setMimeType(mimeType)
                    .setStreamKeys(listOf(key))
                    .setData(data)
                    .build(),
            )
        }

        return requests
    }

    /**
     * Walks each track of each group, builds its key from period, mapped group, mapped track and
     * track type, and looks up its stored state. Tracks of any type other than audio, video or
     * text get no entry. The entry's index stays the raw track index within the group.
     */
    private fun buildTrackEntries(
        trackGroups: TrackGroupArray,
        periodIndex: Int,
    ): Triple<List<VideoOfflineOptionEntry>, List<AudioOfflineOptionEntry>, List<TextOfflineOptionEntry>> {
        val videoEntries = mutableListOf<VideoOfflineOptionEntry>()
        val audioEntries = mutableListOf<AudioOfflineOptionEntry>()
        val subtitleEntries = mutableListOf<TextOfflineOptionEntry>()

        val groupCount = trackGroups.length
        for (groupIndex in 0 until groupCount) {
            val trackGroup = trackGroups[groupIndex]
            val trackCount = trackGroup.length
            for (trackIndex in 0 until trackCount) {
                val format = trackGroup.getFormat(trackIndex)
                // Subclasses may remap the group index. By default the group index is used
                // unchanged; the track index counts the group's earlier tracks of the same remapped
                // group, so it is unchanged by default too.
                val mappedGroupIndex = mapTrackIndex(groupIndex, trackIndex)
                // Example: if tracks 0, 1 and 2 of a group map to groups 3, 4 and 3, track 2
                // counts one earlier track mapped to 3 and gets index 1. The count repeats the
                // mapping for every earlier track, so the work grows quadratically with the
                // group's size.
                val mappedTrackIndex = (0 until trackIndex).count { mapTrackIndex(groupIndex, it) == mappedGroupIndex }
                val streamKey = OfflineStreamKey(
                    periodIndex, mappedGroupIndex, mappedTrackIndex, OfflineUtils.trackTypeOf(format),
                ).streamKey
                val entryState = store.getState(streamKey)

                when (OfflineUtils.trackTypeOf(format)) {
                    C.TRACK_TYPE_AUDIO -> audioEntries.add(
                        OfflineOptionsFactory.createAudioEntry(
                            id = format.id,
                            index = trackIndex,
                            label = format.label,
                            languageTag = format.language,
                            language = format.language,
                            bitrate = format.bitrate,
                            maxBitrate = format.peakBitrate,
                            streamKey = streamKey,
                            state = entryState,
                        ),
                    )

                    C.TRACK_TYPE_VIDEO -> videoEntries.add(
                        OfflineOptionsFactory.createVideoEntry(
                            id = format.id,
                            index = trackIndex,
                            label = format.label,
                            languageTag = format.language,
                            language = format.language,
                            height = format.height,
                            width = format.width,
                            bitrate = format.bitrate.toFloat(),
                            streamKey = streamKey,
                            state = entryState,
                        ),
                    )

                    C.TRACK_TYPE_TEXT -> subtitleEntries.add(
                        OfflineOptionsFactory.createTextEntry(
                            id = format.id,
                            index = trackIndex,
                            label = format.label,
                            languageTag = format.language,
                            language = format.language,
                            streamKey = streamKey,
                            state = entryState,
                        ),
                    )
                }
            }
        }

        return Triple(videoEntries, audioEntries, subtitleEntries)
    }

    /**
     * Null tracks are dropped, and file tracks are applied to the base state and skipped. Sources
     * that give no stream key are also dropped. If two tracks give the same key, associate keeps
     * the later track's state.
     */
    override fun applyTrackStates(trackStates: Array<OfflineTrack>) {
        val toDownload = trackStates
            .asSequence()
            .filterNotNull()
            .filter { isExcluded(it).not() }
            .associate { toStreamKey(it.source) to stateFromInt(it.state) }
            .filterKeys { it != null }
            .mapKeys { it.key as StreamKey }

        for ((key, state) in toDownload) {
            store.setState(key, state)
        }
    }

    /** File tracks (the thumbnails) set the base tracker's state and are no streams. */
    private fun isExcluded(track: OfflineTrack): Boolean = applyTrackState(track)

    /**
     * A null result means the source has no stream; applyTrackStates ignores such tracks.
     */
    protected abstract fun toStreamKey(source: DownloadSource<*>): StreamKey?
    protected open fun mapTrackIndex(groupIndex: Int, trackIndex: Int): Int = groupIndex
}
