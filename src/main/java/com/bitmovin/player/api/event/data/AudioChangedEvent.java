package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.track.AudioTrack;

/** The audio track changed: the one before (null: none) and the one now (null: none). */
public class AudioChangedEvent extends BitmovinPlayerEvent {
    private final AudioTrack oldValue;
    private final AudioTrack newValue;

    public AudioChangedEvent(AudioTrack oldValue, AudioTrack newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Both getters return the stored values as given, nulls included.
     */
    public AudioTrack getOldAudioTrack() { return oldValue; }

    public AudioTrack getNewAudioTrack() { return newValue; }
}
