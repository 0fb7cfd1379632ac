package com.bitmovin.player.api;

/** Casting the player's source to a receiver. */
public interface RemoteControlAPI {
    /** Shows the cast dialog to pick a receiver. */
    void castVideo();

    /** Shows the cast dialog to end the session. */
    void castStop();

    /**
     * This is false when the player was built without casting.
     */
    boolean isCastAvailable();

    /**
     * True while a cast session plays the source.
     */
    boolean isCasting();
}
