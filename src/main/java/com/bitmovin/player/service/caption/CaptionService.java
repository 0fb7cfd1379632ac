/*
 * Adds, removes and lists subtitle tracks, and reports and picks the current one by id.
 */
package com.bitmovin.player.service.caption;

import com.bitmovin.player.config.track.SubtitleTrack;

public interface CaptionService {
    void addSubtitle(SubtitleTrack track);

    void removeSubtitle(String trackId);

    SubtitleTrack[] getAvailableSubtitles();

    SubtitleTrack getSubtitle();

    void setSubtitle(String trackId);
}
