package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.quality.AudioQuality;

/** The chosen audio quality changed: the one before (null: none) and the one now (null: none). */
public class AudioQualityChangedEvent extends BitmovinPlayerEvent {
    private final AudioQuality oldValue;
    private final AudioQuality newValue;

    /**
     * This reports the chosen quality, which may not play yet.
     */
    public AudioQualityChangedEvent(AudioQuality oldValue, AudioQuality newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public AudioQuality getOldAudioQuality() { return oldValue; }

    public AudioQuality getNewAudioQuality() { return newValue; }
}
