package com.bitmovin.player.vr;

/** Draws 360-degree video for the viewing direction. */
public interface VrRenderer {
}
