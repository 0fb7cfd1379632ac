/*
 * Audio quality service over the engine's track selector, built on QualityTracks for the audio
 * track type. Its qualities are made into AudioQuality objects. A choice is sent as
 * AudioQualityChanged and a change in what plays as AudioPlaybackQualityChanged. Each public
 * method passes straight to the matching QualityTracks method.
 */
package com.bitmovin.player.service.quality.audio

import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.api.event.data.AudioPlaybackQualityChangedEvent
import com.bitmovin.player.api.event.data.AudioQualityChangedEvent
import com.bitmovin.player.api.event.listener.OnAudioPlaybackQualityChangedListener
import com.bitmovin.player.api.event.listener.OnAudioQualityChangedListener
import com.bitmovin.player.config.quality.AudioQuality
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.quality.QualityTracks
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.trackselection.ExoTrackSelection

internal class TrackSelectionImpl(
    private val eventEmitter: EventEmitter,
    configProvider: ConfigProvider,
    exoPlayer: PlayerController,
    trackSelector: PlayerTrackSelector,
    trackSelectionFactory: ExoTrackSelection.Factory
) : QualityTracks<AudioQuality>(exoPlayer, trackSelector, C.TRACK_TYPE_AUDIO), AudioQualityService {

    /**
     * Without a label the bitrate names the quality: 128000 becomes "128 kbps".
     */
    override fun toQuality(format: Format, id: String) = AudioQuality(id, format.label ?: "${format.bitrate / 1000} kbps", format.bitrate, format.codecs)

    override fun idOf(quality: AudioQuality): String = quality.id

    override fun onChosen(old: AudioQuality?, new: AudioQuality?) =
        eventEmitter.dispatchEvent(OnAudioQualityChangedListener::class, AudioQualityChangedEvent(old, new))

    override fun onPlaying(old: AudioQuality?, new: AudioQuality?) =
        eventEmitter.dispatchEvent(OnAudioPlaybackQualityChangedListener::class, AudioPlaybackQualityChangedEvent(old, new))

    override fun getAvailableAudioQualities(): Array<AudioQuality> = available().toTypedArray()

    override fun getAudioQuality(): AudioQuality? = chosen()

    /**
     * Null or "auto" returns to automatic selection; an id not found in the playing group is
     * ignored.
     */
    override fun setAudioQuality(qualityId: String?) = choose(qualityId)

    /**
     * Returns null until the engine has reported an audio format.
     */
    override fun getPlaybackAudioData(): AudioQuality? = playing()
}
