package com.bitmovin.player.config;

/** A preview image of the span from start to end (seconds). */
public class Thumbnail {
    private final double start;
    private final double end;
    private final String uri;

    public Thumbnail(double start, double end, String uri) {
        this.start = start;
        this.end = end;
        this.uri = uri;
    }

    public double getStart() { return start; }

    public double getEnd() { return end; }

    public String getUri() { return uri; }
}
