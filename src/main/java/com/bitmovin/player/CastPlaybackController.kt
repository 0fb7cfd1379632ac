/*
 * Keeps the local player and a cast session in step by listening for events on the shared emitter.
 * When a cast device is being sought, it records whether local playback was running and pauses it.
 * When casting starts, it loads the source onto the current cast session at a position chosen by
 * whether local playback has begun. When casting stops, it copies the remote position, playing
 * state and mute state back to the local player. detach removes all five listeners and returns the
 * emitter to the caller.
 */
package com.bitmovin.player

import android.content.Context
import com.bitmovin.player.api.event.listener.OnCastStartedListener
import com.bitmovin.player.api.event.listener.OnCastStoppedListener
import com.bitmovin.player.api.event.listener.OnCastWaitingForDeviceListener
import com.bitmovin.player.api.event.listener.OnPlayingListener
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener
import com.bitmovin.player.config.media.TimelineReferencePoint
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.events.dispatch.EventEmitter
import com.google.android.gms.cast.framework.CastContext
import kotlin.math.min

internal class CastPlaybackController(
    private val context: Context,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigProvider,
    private val localPlayer: PlayerImpl,
    private val remotePlayer: CastPlayer,
    private val castMediaLoader: CastMediaLoader,
    private val isLocalPlayerInBackground: () -> Boolean,
) {
    /**
     * Set only by the waiting-for-device listener and passed to loadCastMedia, so the remote
     * continues playing only if the local player was playing when casting began.
     */
    private var resumeAfterCast: Boolean = false
    /**
     * True once a playing event has arrived since the last source load; the cast-started listener
     * uses it to choose between the current position and the configured start offset.
     */
    private var localPlaying: Boolean = false

    private val castStartedListener = OnCastStartedListener {
        if (localPlayer.isMuted) {
            remotePlayer.mute()
        }

        // Without a source configuration the listener returns early and no cast media is loaded.
        val (position, referencePoint) = configService.getSourceConfiguration()?.let { sourceConfig ->
            when {
                localPlaying -> {
                    if (localPlayer.isLive) {
                        // The time shift is capped at 0 from the live edge: a shift of -12.5 stays
                        // -12.5, and 3.0 becomes 0.0.
                        min(localPlayer.timeShift, 0.0) to TimelineReferencePoint.END
                    } else {
                        localPlayer.currentTime to TimelineReferencePoint.START
                    }
                }
                else -> {
                    // Before local playback has begun, the source's own start offset and its
                    // timeline reference are used.
                    sourceConfig.startOffset to sourceConfig.startOffsetTimelineReference
                }
            }
        } ?: return@OnCastStartedListener

        val sessionManager = CastContext.getSharedInstance(context).sessionManager
        castMediaLoader.loadCastMedia(
            sessionManager.currentCastSession,
            resumeAfterCast,
            localPlayer.playbackSpeed,
            position,
            referencePoint,
        )
    }

    private val castStoppedListener = OnCastStoppedListener {
        // A live stream keeps its offset from the live edge, while VOD seeks to the remote's
        // absolute time.
        if (localPlayer.isLive) {
            localPlayer.timeShift(remotePlayer.timeShift)
        } else {
            localPlayer.seek(remotePlayer.currentTime)
        }

        // The local player resumes only if the remote was playing and the local player is not in
        // the background.
        if (remotePlayer.isPlaying && !isLocalPlayerInBackground()) {
            localPlayer.play()
        }

        if (remotePlayer.isMuted) {
            localPlayer.mute()
        } else {
            localPlayer.unmute()
        }
    }

    private val castWaitingForDeviceListener = OnCastWaitingForDeviceListener {
        resumeAfterCast = localPlayer.isPlaying
        localPlayer.pause()
    }

    private val playingListener = OnPlayingListener {
        localPlaying = true
    }

    private val sourceLoadedListener = OnSourceLoadedListener {
        localPlaying = false
    }

    init {
        eventEmitter.apply {
            addEventListener(playingListener)
            addEventListener(sourceLoadedListener)
            addEventListener(castStoppedListener)
            addEventListener(castStartedListener)
            addEventListener(castWaitingForDeviceListener)
        }
    }

    /**
     * Listeners are removed in a different order than they were added, which does not matter
     * because each is removed separately.
     */
    fun detach(): EventEmitter {
        eventEmitter.apply {
            removeEventListener(playingListener)
            removeEventListener(sourceLoadedListener)
            removeEventListener(castWaitingForDeviceListener)
            removeEventListener(castStartedListener)
            removeEventListener(castStoppedListener)
        }
        return eventEmitter
    }
}
