package com.bitmovin.player.config.live;

public class LiveConfiguration {
    private Double liveEdgeOffset;
    /**
     * Both are null until set; the offset is boxed so that "unset" differs from zero.
     */
    private LowLatencyConfiguration lowLatencyConfiguration;

    /** How far behind the live edge playback starts, in seconds; null keeps the stream's own. */
    public Double getLiveEdgeOffset() { return liveEdgeOffset; }

    public void setLiveEdgeOffset(Double offset) { this.liveEdgeOffset = offset; }

    public LowLatencyConfiguration getLowLatencyConfiguration() { return lowLatencyConfiguration; }

    public void setLowLatencyConfiguration(LowLatencyConfiguration configuration) { this.lowLatencyConfiguration = configuration; }
}
