package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.quality.AudioQuality;

/** The audio quality that plays changed: the one before (null: none) and the one now (null: none). */
public class AudioPlaybackQualityChangedEvent extends BitmovinPlayerEvent {
    private final AudioQuality oldValue;
    private final AudioQuality newValue;

    /**
     * This differs from `AudioQualityChangedEvent`: it reports the quality that plays, not the one
     * chosen.
     */
    public AudioPlaybackQualityChangedEvent(AudioQuality oldValue, AudioQuality newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public AudioQuality getOldAudioQuality() { return oldValue; }

    public AudioQuality getNewAudioQuality() { return newValue; }
}
