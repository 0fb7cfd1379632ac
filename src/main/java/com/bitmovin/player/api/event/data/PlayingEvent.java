/*
 * Immutable event holding one time value, fixed when it is constructed.
 */
package com.bitmovin.player.api.event.data;

public class PlayingEvent extends BitmovinPlayerEvent {
    private final double time;

    public PlayingEvent(double time) {
        this.time = time;
    }

    public double getTime() { return time; }
}
