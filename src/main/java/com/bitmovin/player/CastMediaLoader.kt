/*
 * Sends the first source item of the current configuration to a connected Cast receiver. It also
 * avoids loading the same content twice. pendingLoad and lastContentId track the request that is
 * still in flight, and a request for other content cancels it. The subtitle tracks saved on each
 * call are sent as "addSubtitle" messages once the messaging service reports a loaded source.
 * release must be called to remove that listener.
 */
package com.bitmovin.player

import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.cast.BitmovinCastManager
import com.bitmovin.player.cast.CastMediaInfoBuilder
import com.bitmovin.player.cast.data.EventForwardingData
import com.bitmovin.player.cast.data.events.CastEventKeyRegistry
import com.bitmovin.player.config.media.TimelineReferencePoint
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.service.cast.CastMessagingService
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.util.TimeUtils
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult

import org.json.JSONObject

class CastMediaLoader(
    private val castMessagingService: CastMessagingService,
    private val configurationService: ConfigProvider
) {
    private var pendingLoad: PendingResult<RemoteMediaClient.MediaChannelResult>? = null
    private var lastContentId: String? = null
    private var subtitleTracks = listOf<SubtitleTrack>()

    private val sourceLoadedListener = OnSourceLoadedListener {
        addSubtitles()
    }

    init {
        registerListener()
    }

    fun release() {
        unregisterListener()
    }

    private fun registerListener() {
        castMessagingService.addEventListener(sourceLoadedListener)
    }

    private fun unregisterListener() {
        castMessagingService.removeEventListener(sourceLoadedListener)
    }

    fun loadCastMedia(
        castSession: CastSession?,
        autoplay: Boolean,
        playbackSpeed: Float,
        startTime: Double,
        timelineReferencePoint: TimelineReferencePoint,
        restartLoading: Boolean = false,
    ) {
        val sourceItem = configurationService.sourceConfiguration?.firstSourceItem ?: return
        val mediaInfoBuilder = CastMediaInfoBuilder(sourceItem)
        // Saved before the session check, so the tracks are updated even when no load is sent.
        subtitleTracks = sourceItem.subtitleTracks.toList()

        // Returns when there is no session or it is not connected.
        castSession?.takeUnless { !it.isConnected }
            ?: return

        val receiverVersion = BitmovinCastManager
            .getInstance()
            .googleCastReceiverVersion

        // A load still in flight for the same content makes this call a no-op; a load for other
        // content is cancelled.
        pendingLoad?.let {
            if (mediaInfoBuilder.matchesContent(receiverVersion, lastContentId)) {
                return
            } else {
                it.cancel()
            }
        }

        pendingLoad = null
        lastContentId = null

        // The client is used only when restartLoading is set, the receiver has no media, or its
        // media is different content.
        val remoteMediaClient = castSession.remoteMediaClient?.takeIf {
            restartLoading || it.mediaInfo?.let { info ->
                !mediaInfoBuilder.matchesContent(receiverVersion, info.contentId)
            } ?: true
        }

        if (remoteMediaClient == null) return

        val mediaInfo = mediaInfoBuilder.build(receiverVersion, startTime, timelineReferencePoint)
        lastContentId = mediaInfo.contentId

        val loadRequestBuilder = MediaLoadRequestData.Builder()
            .setMediaInfo(mediaInfo)
            .setPlaybackRate(playbackSpeed.toDouble())
            .setAutoplay(autoplay)
            .setCustomData(buildCustomData())

        // The start offset goes into the request only for the START reference point; for other
        // points only the media info builder gets startTime.
        if (timelineReferencePoint == TimelineReferencePoint.START) {
            loadRequestBuilder.setCurrentTime(TimeUtils.convert(startTime))
        }

        remoteMediaClient.load(
            loadRequestBuilder.build()
        ).apply {
            setResultCallback {
                // A cancelled result leaves the state alone, since pendingLoad and lastContentId
                // already belong to the newer load that replaced it.
                if (!it.status.isCanceled) {
                    pendingLoad = null
                    lastContentId = null
                }
            }
        }.also {
            pendingLoad = it
        }
    }

    private fun addSubtitles() {
        subtitleTracks.forEach {
            castMessagingService.sendMessage(
                "addSubtitle",
                it
            )
        }
    }

    /**
     * Custom data lists every registered cast event key so the receiver knows which events to
     * forward.
     */
    private fun buildCustomData(): JSONObject =
        EventForwardingData(CastEventKeyRegistry.events.keys.toTypedArray())
            .let(EventDataSerializer::serialize)
}
