package com.bitmovin.player.config.vr;

/** Where a 360-degree view looks, in degrees. */
public class ViewingDirection {
    private final double pitch;
    private final double roll;
    private final double yaw;

    /**
     * The arguments come in pitch, roll, yaw order; no range is checked or wrapped.
     */
    public ViewingDirection(double pitch, double roll, double yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }

    public double getPitch() { return pitch; }

    public double getRoll() { return roll; }

    public double getYaw() { return yaw; }
}
