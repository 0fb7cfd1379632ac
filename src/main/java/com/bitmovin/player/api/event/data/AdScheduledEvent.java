/*
 * Carries a count of ads as a plain int, fixed at construction; nothing checks its range.
 */
package com.bitmovin.player.api.event.data;

public class AdScheduledEvent extends BitmovinPlayerEvent {
    private final int numberOfAds;

    public AdScheduledEvent(int numberOfAds) {
        this.numberOfAds = numberOfAds;
    }

    public int getNumberOfAds() { return numberOfAds; }
}
