package com.bitmovin.player.advertising

import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.model.advertising.AdQuartile
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

/**
 * A callback of the ad player: besides IMA's callbacks, which do nothing unless overridden, it is
 * told when the ad plays, reaches a quartile and which source item it loads.
 */
internal abstract class AdPlayerBase : VideoAdPlayer.VideoAdPlayerCallback {
    /**
     * Forwards to `onAdQuartile`, which subclasses override.
     */
    fun onQuartile(quartile: AdQuartile) = onAdQuartile(quartile)

    /**
     * Forwards to `onSourceItem`, which subclasses override.
     */
    fun loadSourceItem(sourceItem: SourceItem) = onSourceItem(sourceItem)

    open fun onAdQuartile(quartile: AdQuartile) {}

    open fun onSourceItem(sourceItem: SourceItem) {}

    /**
     * Does nothing unless overridden, like the IMA callbacks below.
     */
    open fun onPlaying() {}

    override fun onPlay(adMediaInfo: AdMediaInfo?) {}

    override fun onVolumeChanged(adMediaInfo: AdMediaInfo?, volume: Int) {}

    override fun onPause(adMediaInfo: AdMediaInfo?) {}

    override fun onAdProgress(adMediaInfo: AdMediaInfo?, progress: VideoProgressUpdate?) {}

    override fun onLoaded(adMediaInfo: AdMediaInfo?) {}

    override fun onResume(adMediaInfo: AdMediaInfo?) {}

    override fun onEnded(adMediaInfo: AdMediaInfo?) {}

    override fun onContentComplete() {}

    override fun onError(adMediaInfo: AdMediaInfo?) {}

    override fun onBuffering(adMediaInfo: AdMediaInfo?) {}
}
