/*
 * Immutable event with a single time value that getTime returns exactly as constructed.
 */
package com.bitmovin.player.api.event.data;

public class TimeChangedEvent extends BitmovinPlayerEvent {
    private final double time;

    public TimeChangedEvent(double time) {
        this.time = time;
    }

    public double getTime() { return time; }
}
