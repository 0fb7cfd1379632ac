/*
 * Video quality service over the engine's track selector, built on QualityTracks for the video
 * track type. Its qualities are made into VideoQuality objects that carry width and height.
 * Choices and playing changes are sent as VideoQualityChanged and VideoPlaybackQualityChanged
 * events. Besides the QualityTracks calls, it writes the screen size into the selector's
 * parameters as the viewport.
 */
package com.bitmovin.player.service.quality.video

import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.api.event.data.VideoPlaybackQualityChangedEvent
import com.bitmovin.player.api.event.data.VideoQualityChangedEvent
import com.bitmovin.player.api.event.listener.OnVideoPlaybackQualityChangedListener
import com.bitmovin.player.api.event.listener.OnVideoQualityChangedListener
import com.bitmovin.player.config.quality.VideoQuality
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.quality.QualityTracks
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.trackselection.ExoTrackSelection

internal class AbrTrackSelector(
    private val eventEmitter: EventEmitter,
    configProvider: ConfigProvider,
    exoPlayer: PlayerController,
    private val trackSelector: PlayerTrackSelector,
    trackSelectionFactory: ExoTrackSelection.Factory
) : QualityTracks<VideoQuality>(exoPlayer, trackSelector, C.TRACK_TYPE_VIDEO), VideoQualityService {

    /** Adaptation picks no video larger than the screen. */
    fun setScreenSize(width: Int, height: Int) {
        // The true flag lets selection also accept the viewport turned the other way, as when the
        // device rotates.
        trackSelector.setParameters(trackSelector.buildUponParameters().setViewportSize(width, height, true))
    }

    override fun toQuality(format: Format, id: String) =
        VideoQuality(id, format.label ?: "${format.height}p", format.bitrate, format.codecs, format.width, format.height)

    override fun idOf(quality: VideoQuality): String = quality.id

    override fun onChosen(old: VideoQuality?, new: VideoQuality?) =
        eventEmitter.dispatchEvent(OnVideoQualityChangedListener::class, VideoQualityChangedEvent(old, new))

    override fun onPlaying(old: VideoQuality?, new: VideoQuality?) =
        eventEmitter.dispatchEvent(OnVideoPlaybackQualityChangedListener::class, VideoPlaybackQualityChangedEvent(old, new))

    override fun getAvailableVideoQualities(): Array<VideoQuality> = available().toTypedArray()

    override fun getVideoQuality(): VideoQuality? = chosen()

    /**
     * Null or "auto" hands the choice back to adaptation; an id not found in the playing group
     * changes nothing and sends no event.
     */
    override fun setVideoQuality(qualityId: String?) = choose(qualityId)

    /**
     * Returns null until the engine has reported a video format.
     */
    override fun getPlaybackVideoData(): VideoQuality? = playing()
}
