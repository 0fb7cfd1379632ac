package com.bitmovin.player.config;

/**
 * A preview image of the span from start to end (seconds): the image at uri, or the area of it
 * at x, y of width by height pixels (all -1 when the whole image is meant).
 */
public class Thumbnail {
    private final double start;
    private final double end;
    private final String uri;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * Stored unchecked: start may exceed end, and the area is not checked against the image.
     */
    public Thumbnail(double start, double end, String uri, int x, int y, int width, int height) {
        this.start = start;
        this.end = end;
        this.uri = uri;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getStart() { return start; }

    public double getEnd() { return end; }

    public String getUri() { return uri; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
