package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.quality.VideoQuality;

/** The video quality that plays changed: the one before (null: none) and the one now (null: none). */
public class VideoPlaybackQualityChangedEvent extends BitmovinPlayerEvent {
    private final VideoQuality oldValue;
    private final VideoQuality newValue;

    /**
     * Either quality may be null, meaning none; this pair tracks what plays, not what was chosen.
     */
    public VideoPlaybackQualityChangedEvent(VideoQuality oldValue, VideoQuality newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public VideoQuality getOldVideoQuality() { return oldValue; }

    public VideoQuality getNewVideoQuality() { return newValue; }
}
