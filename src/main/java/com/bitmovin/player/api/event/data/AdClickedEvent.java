/*
 * Carries the ad's click-through URL, stored as given with no null check, plus the inherited
 * timestamp.
 */
package com.bitmovin.player.api.event.data;

public class AdClickedEvent extends BitmovinPlayerEvent {
    private final String clickThroughUrl;

    public AdClickedEvent(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public String getClickThroughUrl() { return clickThroughUrl; }
}
