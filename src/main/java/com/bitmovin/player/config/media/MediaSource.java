package com.bitmovin.player.config.media;

/** A media location of one streaming format. */
public abstract class MediaSource {
    private final String url;

    protected MediaSource(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }

    /**
     * Each subclass returns one fixed type, but SourceItem's per-format getters test instanceof,
     * not this value.
     */
    public abstract MediaSourceType getType();
}
