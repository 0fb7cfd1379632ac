/*
 * Immutable event holding one time value, which getTime returns unchanged.
 */
package com.bitmovin.player.api.event.data;

public class PlayEvent extends BitmovinPlayerEvent {
    private final double time;

    public PlayEvent(double time) {
        this.time = time;
    }

    public double getTime() { return time; }
}
