package com.bitmovin.player.service.quality.video

import com.bitmovin.player.config.quality.VideoQuality
import com.bitmovin.player.core.ComponentBase

/** The REMOTE video quality service: the receiver chooses its qualities itself and reports none. */
internal class CastStateMachineImpl : ComponentBase(), VideoQualityService {
    /**
     * Empty, never null, so callers can iterate it without a check.
     */
    override fun getAvailableVideoQualities() = arrayOf<VideoQuality>()

    override fun getVideoQuality(): VideoQuality? = null

    /**
     * Ignored, because the receiver picks its own quality; getVideoQuality therefore stays null.
     */
    override fun setVideoQuality(qualityId: String?) = Unit

    override fun getPlaybackVideoData(): VideoQuality? = null
}
