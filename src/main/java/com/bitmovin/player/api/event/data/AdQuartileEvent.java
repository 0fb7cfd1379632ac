/*
 * Carries the ad quartile that was reached, fixed at construction, plus the timestamp inherited
 * from BitmovinPlayerEvent.
 */
package com.bitmovin.player.api.event.data;

import com.bitmovin.player.model.advertising.AdQuartile;

public class AdQuartileEvent extends BitmovinPlayerEvent {
    private final AdQuartile quartile;

    public AdQuartileEvent(AdQuartile quartile) {
        this.quartile = quartile;
    }

    public AdQuartile getQuartile() { return quartile; }
}
