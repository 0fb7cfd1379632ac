package com.bitmovin.player.service.quality.audio

import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.config.quality.AudioQuality
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.service.quality.QualityTracks
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format

internal class TrackSelectionImpl(exoPlayer: PlayerController, trackSelector: PlayerTrackSelector) :
    QualityTracks<AudioQuality>(exoPlayer, trackSelector, C.TRACK_TYPE_AUDIO), AudioQualityService {

    override fun toQuality(format: Format, id: String) = AudioQuality(id, format.label ?: "${format.bitrate / 1000} kbps", format.bitrate, format.codecs)

    override fun getAvailableAudioQualities(): Array<AudioQuality> = available().toTypedArray()

    override fun getAudioQuality(): AudioQuality? = chosen()

    override fun setAudioQuality(qualityId: String?) = choose(qualityId)

    override fun getPlaybackAudioData(): AudioQuality? = playing()
}
