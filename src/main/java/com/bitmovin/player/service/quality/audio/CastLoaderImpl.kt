package com.bitmovin.player.service.quality.audio

import com.bitmovin.player.config.quality.AudioQuality
import com.bitmovin.player.core.ComponentBase

/** The REMOTE audio quality service: the receiver chooses its qualities itself and reports none. */
internal class CastLoaderImpl : ComponentBase(), AudioQualityService {
    /**
     * Always empty, so there is never anything to choose from.
     */
    override fun getAvailableAudioQualities() = arrayOf<AudioQuality>()

    override fun getAudioQuality(): AudioQuality? = null

    /**
     * Any id, including "auto", changes nothing here.
     */
    override fun setAudioQuality(qualityId: String?) = Unit

    override fun getPlaybackAudioData(): AudioQuality? = null
}
