/*
 * Immutable event holding one time value, set once by the constructor.
 */
package com.bitmovin.player.api.event.data;

public class PausedEvent extends BitmovinPlayerEvent {
    private final double time;

    public PausedEvent(double time) {
        this.time = time;
    }

    public double getTime() { return time; }
}
