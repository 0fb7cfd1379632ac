/*
 * Lists the audio tracks, reports the current one and picks one by id.
 */
package com.bitmovin.player.service.audio;

import com.bitmovin.player.config.track.AudioTrack;

public interface AudioService {
    AudioTrack[] getAvailableAudio();

    AudioTrack getAudio();

    void setAudio(String trackId);
}
