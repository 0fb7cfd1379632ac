package com.bitmovin.player.config.live;

/** Low-latency live playback at a target latency (seconds). */
public class LowLatencyConfiguration {
    /**
     * Fixed at construction; there is no setter.
     */
    private final double targetLatency;

    public LowLatencyConfiguration(double targetLatency) {
        this.targetLatency = targetLatency;
    }

    public double getTargetLatency() { return targetLatency; }
}
