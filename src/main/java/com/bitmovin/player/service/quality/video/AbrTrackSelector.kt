package com.bitmovin.player.service.quality.video

import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.config.quality.VideoQuality
import com.bitmovin.player.playback.PlayerController
import com.bitmovin.player.service.quality.QualityTracks
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format

internal class AbrTrackSelector(exoPlayer: PlayerController, private val trackSelector: PlayerTrackSelector) :
    QualityTracks<VideoQuality>(exoPlayer, trackSelector, C.TRACK_TYPE_VIDEO), VideoQualityService {

    /** Adaptation picks no video larger than the screen. */
    fun setScreenSize(width: Int, height: Int) {
        trackSelector.setParameters(trackSelector.buildUponParameters().setViewportSize(width, height, true))
    }

    override fun toQuality(format: Format, id: String) =
        VideoQuality(id, format.label ?: "${format.height}p", format.bitrate, format.codecs, format.width, format.height)

    override fun getAvailableVideoQualities(): Array<VideoQuality> = available().toTypedArray()

    override fun getVideoQuality(): VideoQuality? = chosen()

    override fun setVideoQuality(qualityId: String?) = choose(qualityId)

    override fun getPlaybackVideoData(): VideoQuality? = playing()
}
