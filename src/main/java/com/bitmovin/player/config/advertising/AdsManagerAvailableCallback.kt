package com.bitmovin.player.config.advertising

import com.google.ads.interactivemedia.v3.api.AdsManager

/** Told when IMA's ads manager for the player's ads is there. */
fun interface AdsManagerAvailableCallback {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun onAdsManagerAvailable(adsManager: AdsManager)
}
