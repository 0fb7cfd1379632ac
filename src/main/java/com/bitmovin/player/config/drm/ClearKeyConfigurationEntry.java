package com.bitmovin.player.config.drm;

/** A ClearKey key and its key id (hexadecimal). */
public class ClearKeyConfigurationEntry {
    /**
     * Both are stored as given; neither is checked for being hexadecimal.
     */
    private final String kid;
    private final String key;

    public ClearKeyConfigurationEntry(String kid, String key) {
        this.kid = kid;
        this.key = key;
    }

    public String getKid() { return kid; }

    public String getKey() { return key; }
}
