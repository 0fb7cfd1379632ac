/*
 * Holds per-media-type buffer settings; the forward buffer target starts at 50 seconds.
 */
package com.bitmovin.player.config.buffer;

public class BufferMediaTypeConfiguration {
    private double forwardDuration = 50;

    /** The forward buffer's target, in seconds. */
    public double getForwardDuration() { return forwardDuration; }

    public void setForwardDuration(double forwardDuration) { this.forwardDuration = forwardDuration; }
}
