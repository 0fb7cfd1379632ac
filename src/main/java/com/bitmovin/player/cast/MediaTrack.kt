/*
 * Converts Cast media tracks into the player's audio and subtitle track types.
 */
package com.bitmovin.player.cast

import com.bitmovin.player.config.track.AudioTrack
import com.bitmovin.player.config.track.SubtitleTrack
import com.google.android.gms.cast.MediaTrack

internal fun MediaTrack.toAudioTrack(): AudioTrack {
    // The label falls back from name to language to the numeric id, and that id string is what
    // active-track lookup converts back to Long.
    return AudioTrack(
        contentId,
        name ?: language ?: id.toString(),
        id.toString(),
        false,
        language,
    )
}

internal fun MediaTrack.toSubtitleTrack(): SubtitleTrack {
    return SubtitleTrack(
        contentId,
        contentType,
        name ?: language ?: id.toString(),
        id.toString(),
        false,
        language,
    )
}
