/*
 * Holds what is known of an ad as it starts: its client type, click-through URL, index in the
 * queue, duration, time offset, position text, skip offset and the Ad itself. Every field is final
 * and set only by the constructor, so after construction only the inherited timestamp can change.
 */
package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.advertising.AdSourceType;
import com.bitmovin.player.model.advertising.Ad;

public class AdStartedEvent extends BitmovinPlayerEvent {
    private final AdSourceType clientType;
    private final String clickThroughUrl;
    private final int indexInQueue;
    private final double duration;
    private final double timeOffset;
    private final String position;
    private final double skipOffset;
    private final Ad ad;

    /**
     * Stores each argument unchanged; nothing is validated, so null references and any double
     * value pass through to the getters.
     */
    public AdStartedEvent(AdSourceType clientType, String clickThroughUrl, int indexInQueue, double duration, double timeOffset, String position, double skipOffset, Ad ad) {
        this.clientType = clientType;
        this.clickThroughUrl = clickThroughUrl;
        this.indexInQueue = indexInQueue;
        this.duration = duration;
        this.timeOffset = timeOffset;
        this.position = position;
        this.skipOffset = skipOffset;
        this.ad = ad;
    }

    public AdSourceType getClientType() { return clientType; }

    public String getClickThroughUrl() { return clickThroughUrl; }

    public int getIndexInQueue() { return indexInQueue; }

    public double getDuration() { return duration; }

    public double getTimeOffset() { return timeOffset; }

    public String getPosition() { return position; }

    public double getSkipOffset() { return skipOffset; }

    public Ad getAd() { return ad; }
}
