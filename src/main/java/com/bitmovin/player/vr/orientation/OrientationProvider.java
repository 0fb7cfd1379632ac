package com.bitmovin.player.vr.orientation;

import com.bitmovin.player.config.vr.Vector3;

/** A source of viewing direction turns (gyroscope, touch). */
public interface OrientationProvider {
    /** Reports each turn to the listener from now on; null stops the reports. */
    void setListener(Listener listener);

    /** Receives turns in degrees: x pitch, y roll, z yaw. */
    interface Listener {
        /**
         * Each turn is the change since the previous report, not an absolute direction.
         */
        void onTurn(Vector3 turn);
    }
}
