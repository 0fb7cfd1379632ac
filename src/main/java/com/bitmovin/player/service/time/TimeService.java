package com.bitmovin.player.service.time;

import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration;
import com.bitmovin.player.core.ComponentBase;

/** Playback time: position, duration, time shift and live latency, in seconds. */
public interface TimeService {
    double getCurrentTime();

    double getDuration();

    double getMaxTimeShift();

    double getTimeShift();

    double getLatency();

    double getTargetLatency();

    /**
     * Seconds. The local service synchronizes nothing while the effective target is 0 or less.
     */
    void setTargetLatency(double latency);

    LowLatencySynchronizationConfiguration getCatchupConfiguration();

    void setCatchupConfiguration(LowLatencySynchronizationConfiguration configuration);

    LowLatencySynchronizationConfiguration getFallbackConfiguration();

    void setFallbackConfiguration(LowLatencySynchronizationConfiguration configuration);

    /** The component is stopped together with the time service. */
    void addListener(ComponentBase component);

    /** The playback controller working with this service: it is stopped together with it. */
    default void registerRemoteController(ComponentBase controller) {
        // Adds to the same list as addListener; nothing else is kept for controllers.
        addListener(controller);
    }
}
