/*
 * Completes loading synchronously. In one call, loadAd moves an item from LOADING to LOADED after
 * giving it a DefaultAdConfiguration and an error listener that reports to the callback set
 * through setCallback.
 */
package com.bitmovin.player.advertising

import com.bitmovin.player.api.event.data.ErrorEvent
import com.bitmovin.player.api.event.listener.OnErrorListener

/**
 * [AdLoader] implementation that marks a scheduled ad as loaded right away, configured with the
 * replace content duration of its ad item.
 */
internal class ScheduledAdLoader : AdLoader {

    private var callback: AdLoadCallback? = null

    override fun setCallback(callback: AdLoadCallback?) {
        this.callback = callback
    }

    @Synchronized
    override fun loadAd(scheduledAdItem: ScheduledAdItem?) {
        scheduledAdItem ?: return
        scheduledAdItem.setState(AdLoadState.LOADING)
        scheduledAdItem.setAdConfiguration(DefaultAdConfiguration(scheduledAdItem.adItem.replaceContentDuration))
        // Each loadAd call on the same item adds another listener.
        scheduledAdItem.addErrorListener(object : OnErrorListener {
            override fun onError(event: ErrorEvent) {
                // The callback is read when the error occurs, so a later setCallback applies, and
                // a null callback drops the report.
                callback?.onAdLoadError(
                    scheduledAdItem,
                    event.code,
                    event.message,
                    scheduledAdItem.errorCause,
                )
            }
        })
        scheduledAdItem.setState(AdLoadState.LOADED)
    }

    override fun release() {
        // No-op
    }
}
