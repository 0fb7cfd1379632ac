package com.bitmovin.player.vr;

import com.bitmovin.player.config.vr.ViewingDirection;

/** Draws 360-degree video for the viewing direction. */
public interface VrRenderer {
    /** The view to draw from now on, as one picture or one per eye (stereo). */
    void setView(ViewingDirection viewingDirection, boolean stereo);
}
