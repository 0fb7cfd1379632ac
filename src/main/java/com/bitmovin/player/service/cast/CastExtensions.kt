/*
 * Helpers that find the current session's remote client and fold a Cast MediaStatus into a new
 * PlayerState copy. The status may be null, and isConnected then comes out false.
 */
package com.bitmovin.player.service.cast

import com.bitmovin.player.cast.PlayerState
import com.bitmovin.player.cast.liveLatencySeconds
import com.bitmovin.player.cast.liveSeekableDuration
import com.bitmovin.player.cast.streamDurationSeconds
import com.bitmovin.player.cast.streamPositionSeconds
import com.bitmovin.player.cast.volumePercent
import com.bitmovin.player.cast.isBuffering
import com.bitmovin.player.cast.isIdle
import com.bitmovin.player.cast.isLiveStream
import com.bitmovin.player.cast.isPlayingOrBuffering
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/**
 * Null when no cast session is current, which callers treat as having nothing to act on.
 */
internal fun CastContext.remoteMediaClient(): RemoteMediaClient? {
    return sessionManager.currentCastSession?.remoteMediaClient
}

internal fun PlayerState.createUpdate(
    mediaStatus: MediaStatus?,
    subtitleTrack: SubtitleTrack?,
    audioTrack: AudioTrack?,
    streamPositionSeconds: Double?
): PlayerState {
    // Every field except subtitle and audio is recomputed from mediaStatus. Subtitle and audio
    // keep their previous values unless a new track is given, and an explicit position wins over
    // the status position.
    return copy(
        isConnected = mediaStatus != null,
        isPlaying = mediaStatus.isPlayingOrBuffering,
        isStalled = mediaStatus.isIdle,
        isPaused = mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PAUSED,
        isBuffering = mediaStatus.isBuffering,
        isLive = mediaStatus?.mediaInfo.isLiveStream,
        volume = mediaStatus.volumePercent,
        streamPosition = streamPositionSeconds ?: mediaStatus.streamPositionSeconds,
        streamDuration = when {
            // For live media the duration is positive infinity and the window and head come from
            // the status. For anything else the duration is the media duration and both live
            // fields are 0.0.
            mediaStatus?.mediaInfo.isLiveStream -> Double.POSITIVE_INFINITY
            else -> mediaStatus?.mediaInfo.streamDurationSeconds
        },
        liveWindowDuration = when {
            mediaStatus?.mediaInfo.isLiveStream -> mediaStatus.liveSeekableDuration
            else -> 0.0
        },
        liveHeadPosition = when {
            mediaStatus?.mediaInfo.isLiveStream -> mediaStatus.liveLatencySeconds
            else -> 0.0
        },
        subtitle = subtitleTrack ?: subtitle,
        audio = audioTrack ?: audio
    )
}
