package com.bitmovin.player.service.quality.audio;

import com.bitmovin.player.config.quality.AudioQuality;

public interface AudioQualityService {
    /**
     * Implementations return an empty array, never null, when there is nothing to offer.
     */
    AudioQuality[] getAvailableAudioQualities();

    /** The quality chosen by setVideoQuality, or null while selection is automatic. */
    AudioQuality getAudioQuality();

    /**
     * Null or "auto" returns to automatic selection.
     */
    void setAudioQuality(String qualityId);

    /** The quality that is playing now. */
    AudioQuality getPlaybackAudioData();
}
