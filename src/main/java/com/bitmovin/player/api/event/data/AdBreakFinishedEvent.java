/*
 * Carries the ad break that finished, fixed at construction, plus the timestamp inherited from
 * BitmovinPlayerEvent.
 */
package com.bitmovin.player.api.event.data;

import com.bitmovin.player.model.advertising.AdBreak;

public class AdBreakFinishedEvent extends BitmovinPlayerEvent {
    private final AdBreak adBreak;

    public AdBreakFinishedEvent(AdBreak adBreak) {
        this.adBreak = adBreak;
    }

    public AdBreak getAdBreak() { return adBreak; }
}
