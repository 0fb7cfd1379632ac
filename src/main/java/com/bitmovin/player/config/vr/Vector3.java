/*
 * An immutable three-component vector of doubles, fixed in the constructor and read through
 * getters.
 */
package com.bitmovin.player.config.vr;

public class Vector3 {
    private final double x;
    private final double y;
    private final double z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }
}
