package com.bitmovin.player.api.event.data;

/** Base of every player event; the dispatcher stamps the time each listener is called. */
public abstract class BitmovinPlayerEvent {
    /**
     * Holds the creation time in epoch milliseconds until the dispatcher stamps the call time.
     */
    private long timestamp = System.currentTimeMillis();

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
