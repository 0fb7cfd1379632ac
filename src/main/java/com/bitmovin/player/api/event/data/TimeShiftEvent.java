/*
 * Immutable event holding one target value, set at construction and returned by getTarget.
 */
package com.bitmovin.player.api.event.data;

public class TimeShiftEvent extends BitmovinPlayerEvent {
    private final double target;

    public TimeShiftEvent(double target) {
        this.target = target;
    }

    public double getTarget() { return target; }
}
