package com.bitmovin.player.advertising

/** Loads scheduled ads before they are due, telling its callback of those that fail. */
internal interface AdLoader {
    /**
     * Null stops the reports of failed loads.
     */
    fun setCallback(callback: AdLoadCallback?)

    fun loadAd(scheduledAdItem: ScheduledAdItem?)

    fun release()
}

internal interface AdLoadCallback {
    /**
     * Told of a scheduled ad that failed to load, with a code, message and cause.
     */
    fun onAdLoadError(scheduledAdItem: ScheduledAdItem, code: Int, message: String?, cause: Throwable?)
}
