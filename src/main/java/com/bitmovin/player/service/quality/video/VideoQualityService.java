package com.bitmovin.player.service.quality.video;

import com.bitmovin.player.config.quality.VideoQuality;

public interface VideoQualityService {
    /**
     * An implementation with nothing to offer returns an empty array.
     */
    VideoQuality[] getAvailableVideoQualities();

    /** The quality chosen by setVideoQuality, or null while selection is automatic. */
    VideoQuality getVideoQuality();

    void setVideoQuality(String qualityId);

    /** The quality that is playing now. */
    VideoQuality getPlaybackVideoData();
}
