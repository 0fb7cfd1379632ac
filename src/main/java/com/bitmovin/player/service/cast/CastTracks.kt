/*
 * Converts a remote client's media status into player track lists. The subtitle list always ends
 * with CaptionService.SUBTITLE_OFF, so the off choice can be listed and matched like any other
 * track.
 */
package com.bitmovin.player.service.cast

import com.bitmovin.player.cast.getAudioTracks
import com.bitmovin.player.cast.getSubtitleTracks
import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.core.caption.CaptionService
import com.google.android.gms.cast.framework.media.RemoteMediaClient

internal fun RemoteMediaClient.availableAudioTracks(): List<AudioTrack> = mediaStatus.getAudioTracks()

internal fun RemoteMediaClient.availableSubtitleTracks(): List<SubtitleTrack> {
    val tracks = mediaStatus.getSubtitleTracks().toMutableList()

    // The off entry is appended even when the media has no subtitles, so the list is never empty.
    tracks.add(CaptionService.SUBTITLE_OFF)

    return tracks.toList()
}
