/*
 * Carries the ad break that started, fixed at construction, with the timestamp inherited from
 * BitmovinPlayerEvent.
 */
package com.bitmovin.player.api.event.data;

import com.bitmovin.player.model.advertising.AdBreak;

public class AdBreakStartedEvent extends BitmovinPlayerEvent {
    private final AdBreak adBreak;

    public AdBreakStartedEvent(AdBreak adBreak) {
        this.adBreak = adBreak;
    }

    public AdBreak getAdBreak() { return adBreak; }
}
