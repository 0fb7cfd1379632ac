package com.bitmovin.player.config.live;

/** How a low-latency live stream is kept at its target latency: by a playback rate or by seeking. */
public class LowLatencySynchronizationConfiguration {
    private final double playbackRateThreshold;
    private final double seekThreshold;
    private final float playbackRate;

    /**
     * Stored unchecked and fixed at construction; the rate is a float, the thresholds doubles.
     */
    public LowLatencySynchronizationConfiguration(double playbackRateThreshold, double seekThreshold, float playbackRate) {
        this.playbackRateThreshold = playbackRateThreshold;
        this.seekThreshold = seekThreshold;
        this.playbackRate = playbackRate;
    }

    public double getPlaybackRateThreshold() { return playbackRateThreshold; }

    public double getSeekThreshold() { return seekThreshold; }

    public float getPlaybackRate() { return playbackRate; }
}
