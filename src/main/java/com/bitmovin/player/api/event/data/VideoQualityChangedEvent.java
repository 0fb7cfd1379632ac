package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.quality.VideoQuality;

/** The chosen video quality changed: the one before (null: none) and the one now (null: none). */
public class VideoQualityChangedEvent extends BitmovinPlayerEvent {
    private final VideoQuality oldValue;
    private final VideoQuality newValue;

    /**
     * Either quality may be null, meaning none; the chosen quality may differ from the one
     * playing.
     */
    public VideoQualityChangedEvent(VideoQuality oldValue, VideoQuality newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public VideoQuality getOldVideoQuality() { return oldValue; }

    public VideoQuality getNewVideoQuality() { return newValue; }
}
