package com.bitmovin.player.service.config;

import com.bitmovin.player.abr.PlayerTrackSelector;
import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.media.SourceConfiguration;

/** The player's configuration in effect, and what the track selector derives from it. */
public interface ConfigProvider {
    PlayerConfiguration getPlayerConfiguration();

    void setPlayerConfiguration(PlayerConfiguration configuration);

    /**
     * In the Kotlin implementation this is null when the configuration has no source.
     */
    SourceConfiguration getSourceConfiguration();

    PlayerTrackSelector.TrackSelectionPreferences getTrackSelectionPreferences();

    /**
     * Upper limits on what the selector may pick.
     */
    PlayerTrackSelector.TrackSelectionConstraints getTrackSelectionConstraints();

    boolean isTunnelingEnabled();
}
