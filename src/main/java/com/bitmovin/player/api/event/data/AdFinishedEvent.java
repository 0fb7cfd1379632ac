/*
 * Carries the ad that finished, fixed at construction, plus the inherited timestamp.
 */
package com.bitmovin.player.api.event.data;

import com.bitmovin.player.model.advertising.Ad;

public class AdFinishedEvent extends BitmovinPlayerEvent {
    private final Ad ad;

    public AdFinishedEvent(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() { return ad; }
}
