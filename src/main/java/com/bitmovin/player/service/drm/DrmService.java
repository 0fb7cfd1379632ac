package com.bitmovin.player.service.drm;

/** Keeps the DRM sessions of the player; stop releases them. */
public interface DrmService {
    /**
     * Stopping gives up the DRM sessions that were kept.
     */
    void stop();
}
