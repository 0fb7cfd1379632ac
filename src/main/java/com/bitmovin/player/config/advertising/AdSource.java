package com.bitmovin.player.config.advertising;

/** Where an ad comes from: an ad tag of a given type. */
public class AdSource {
    private final AdSourceType type;
    private final String tag;

    public AdSource(AdSourceType type, String tag) {
        this.type = type;
        this.tag = tag;
    }

    public AdSourceType getType() { return type; }

    public String getTag() { return tag; }
}
