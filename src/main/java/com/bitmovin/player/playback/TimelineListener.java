package com.bitmovin.player.playback;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

/** Told of each new timeline of the engine with its manifest (for a single-window timeline). */
public interface TimelineListener extends Player.EventListener {
    /**
     * Redeclared without a body, so every implementation has to handle this form of the callback.
     */
    @Override
    void onTimelineChanged(Timeline timeline, Object manifest, int reason);
}
