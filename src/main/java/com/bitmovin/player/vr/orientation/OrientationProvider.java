package com.bitmovin.player.vr.orientation;

/** A source of viewing directions (gyroscope, touch). */
public interface OrientationProvider {
}
