package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.track.SubtitleTrack;

/** The subtitle track changed: the one before (null: none) and the one now (null: none). */
public class SubtitleChangedEvent extends BitmovinPlayerEvent {
    private final SubtitleTrack oldValue;
    private final SubtitleTrack newValue;

    /**
     * Either track may be null, meaning none, so listeners must check both before use.
     */
    public SubtitleChangedEvent(SubtitleTrack oldValue, SubtitleTrack newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public SubtitleTrack getOldSubtitleTrack() { return oldValue; }

    public SubtitleTrack getNewSubtitleTrack() { return newValue; }
}
