/*
 * Declares the 360-degree view state: viewing direction, stereo mode, gyroscope and touch control
 * with their orientation providers, and the threshold and interval for direction-change events.
 * DefaultVrService implements it, and VrApiImpl forwards the public API to it.
 */
package com.bitmovin.player.service.vr;

import com.bitmovin.player.config.vr.Vector3;
import com.bitmovin.player.config.vr.ViewingDirection;
import com.bitmovin.player.vr.VrRenderer;
import com.bitmovin.player.vr.orientation.OrientationProvider;

/** The state of 360-degree playback. */
public interface VrService {
    ViewingDirection getViewingDirection();

    void setViewingDirection(ViewingDirection direction);

    /**
     * Takes a relative turn, unlike setViewingDirection, which replaces the direction outright.
     */
    void moveViewingDirection(Vector3 direction);

    boolean isStereo();

    void setStereo(boolean stereo);

    boolean isGyroscopeEnabled();

    void enableGyroscope();

    void disableGyroscope();

    boolean isTouchControlEnabled();

    void enableTouchControl();

    void disableTouchControl();

    OrientationProvider getGyroscopicOrientationProvider();

    void setGyroscopicOrientationProvider(OrientationProvider provider);

    OrientationProvider getTouchOrientationProvider();

    void setTouchOrientationProvider(OrientationProvider provider);

    double getViewingDirectionChangeThreshold();

    void setViewingDirectionChangeThreshold(double threshold);

    double getViewingDirectionChangeEventInterval();

    void setViewingDirectionChangeEventInterval(double interval);

    void setVrRenderer(VrRenderer renderer);
}
