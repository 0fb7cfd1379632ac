/*
 * Extension accessors turn a Cast MediaStatus, which may be null, into player-side values: track
 * lists, active tracks, position, playback state, volume and live timing. A null status never
 * throws; each accessor then returns an empty list, zero, false, true for idle, or a fallback
 * track. Track lists filter the media info's tracks by type and convert them through the
 * MediaTrack converters. Active-track lookup then matches those converted tracks against the
 * status's active track ids.
 */
package com.bitmovin.player.cast

import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.Track
import com.bitmovin.player.core.caption.CaptionService
import com.bitmovin.player.util.TimeUtils
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack

internal val MediaStatus?.audioMediaTracks: List<MediaTrack>
    get() = this?.mediaInfo?.mediaTracks?.filter { it.type == MediaTrack.TYPE_AUDIO } ?: emptyList()

internal fun MediaStatus?.getActiveAudioTrack(availableAudioTracks: List<AudioTrack>): AudioTrack? =
    findActiveTrack(this, availableAudioTracks)

internal val MediaStatus?.audioTracks: List<AudioTrack>
    get() = audioMediaTracks.map(MediaTrack::toAudioTrack)

internal val MediaStatus?.subtitleMediaTracks: List<MediaTrack>
    get() = (this?.mediaInfo?.mediaTracks?.filter { it.type == MediaTrack.TYPE_TEXT } ?: emptyList())
        .filter { it.subtype in listOf(MediaTrack.SUBTYPE_UNKNOWN, MediaTrack.SUBTYPE_SUBTITLES, MediaTrack.SUBTYPE_CAPTIONS) }

internal fun MediaStatus?.getActiveSubtitleTrack(availableSubtitleTracks: List<SubtitleTrack>): SubtitleTrack =
    findActiveTrack(this, availableSubtitleTracks) ?: CaptionService.SUBTITLE_OFF

internal val MediaStatus?.subtitleTracks: List<SubtitleTrack>
    get() = subtitleMediaTracks.map(MediaTrack::toSubtitleTrack)

internal val MediaStatus?.streamPositionSeconds: Double
    get() = if (this != null) TimeUtils.millisecondsToSeconds(streamPosition) else 0.0

internal val MediaStatus?.isIdle: Boolean
    get() = this == null ||
        playerState == MediaStatus.PLAYER_STATE_IDLE && idleReason == MediaStatus.IDLE_REASON_FINISHED

internal val MediaStatus?.isBuffering: Boolean
    get() = this != null && playerState == MediaStatus.PLAYER_STATE_BUFFERING

internal val MediaStatus?.isPlayingOrBuffering: Boolean
    get() = this != null &&
        (playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_BUFFERING)

internal val MediaStatus?.volumePercent: Int
    get() = if (this != null) (streamVolume * 100).toInt() else 0

internal val MediaStatus?.liveSeekableDuration: Double
    get() {
        if (this == null) return 0.0
        val seekableRange = liveSeekableRange ?: return 0.0
        val startTime = seekableRange.startTime
        val endTime = seekableRange.endTime
        // if the startTime > endTime the result would be positive, which is incorrect
        // since we retrieve the seekable duration
        return TimeUtils.millisecondsToSeconds((startTime - endTime).coerceAtMost(0L))
    }

/**
 * Useful to find latency when playing a live content.
 * The difference between the current stream position and the end of the live seekable range.
 */
internal val MediaStatus?.liveLatencySeconds: Double
    get() {
        if (this == null) return 0.0
        val seekableRange = liveSeekableRange ?: return 0.0
        val endTime = seekableRange.endTime
        // if the streamPosition > endTime the result would be positive, which is incorrect
        val minTime = (streamPosition - endTime).coerceAtMost(0L)
        return TimeUtils.millisecondsToSeconds(minTime)
    }

/**
 * Returns the first track whose id, converted to Long, is among the status's active ids; tracks
 * without an id, a null status or null active ids all give null.
 */
private fun <T : Track> findActiveTrack(mediaStatus: MediaStatus?, tracks: List<T>): T? {
    return tracks.firstOrNull {
        it.id != null && mediaStatus?.activeTrackIds?.contains(it.id.toLong()) == true
    }
}

/**
 * On the JVM this function would share a signature with the property getter above, so it is
 * renamed for Java callers.
 */
@JvmName("audioMediaTracksOf")
internal fun MediaStatus?.getAudioMediaTracks() = audioMediaTracks

@JvmName("audioTracksOf")
internal fun MediaStatus?.getAudioTracks() = audioTracks

@JvmName("subtitleMediaTracksOf")
internal fun MediaStatus?.getSubtitleMediaTracks() = subtitleMediaTracks

@JvmName("subtitleTracksOf")
internal fun MediaStatus?.getSubtitleTracks() = subtitleTracks
