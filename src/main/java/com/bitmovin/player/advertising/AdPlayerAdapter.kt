/*
 * Bridges ad player callbacks to AdEventSender for the scheduled ad item last passed to
 * setScheduledAdItem, and calls notifyAdStarted or notifyAdEnded on AdPlaybackController only when
 * the sender accepted the start or finish.
 */
package com.bitmovin.player.advertising

import com.bitmovin.player.AdsBitmovinPlayer
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.model.advertising.AdQuartile
import com.bitmovin.player.service.ad.AdPlaybackController
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo

/**
 * Responsible for translating events coming from the IMA player API to the Bitmovin
 * player API.
 */
internal class AdPlayerAdapter(
    private val adPlayer: AdPlaybackController,
    private val bitmovinVideoAdPlayer: AdsBitmovinPlayer,
    private val adEventSender: AdEventSender,
) : AdPlayerBase(), AdPlayerListener {

    private var adBreakItem: ScheduledAdItem? = null

    override fun onAdQuartile(quartile: AdQuartile) {
        adEventSender.tryEmitAdQuartile(quartile)
    }

    override fun onEnded(adMediaInfo: AdMediaInfo?) {
        if (adEventSender.tryEmitAdFinished(adBreakItem)) {
            adPlayer.notifyAdEnded()
        }
    }

    override fun onPlay(adMediaInfo: AdMediaInfo?) {
        // Without an item set through setScheduledAdItem, play callbacks are ignored.
        if (adBreakItem == null) {
            return
        }

        // The ad duration is read from the ad player at play time; notifyAdStarted is skipped when
        // a break or ad is already open.
        if (adEventSender.tryStartAd(bitmovinVideoAdPlayer.duration, -1.0, adBreakItem)) {
            adPlayer.notifyAdStarted()
        }
    }

    override fun onSourceItem(sourceItem: SourceItem) {
        adBreakItem?.applySourceItem(sourceItem)
    }

    override fun setScheduledAdItem(scheduledAdItem: ScheduledAdItem?) {
        adBreakItem = scheduledAdItem
    }
}
