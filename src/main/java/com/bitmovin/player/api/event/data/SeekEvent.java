/*
 * Immutable event pairing two doubles, the current position and the seek target, both set once by
 * the constructor.
 */
package com.bitmovin.player.api.event.data;

public class SeekEvent extends BitmovinPlayerEvent {
    private final double position;
    private final double seekTarget;

    public SeekEvent(double position, double seekTarget) {
        this.position = position;
        this.seekTarget = seekTarget;
    }

    public double getPosition() { return position; }

    public double getSeekTarget() { return seekTarget; }
}
