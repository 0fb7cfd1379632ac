/*
 * Holds one video rendition's values, all final and set only by the constructor, so an instance
 * never changes after creation.
 */
package com.bitmovin.player.config.quality;

/** A video rendition of a source. */
public class VideoQuality {
    private final String id;
    private final String label;
    private final int bitrate;
    private final String codec;
    private final int width;
    private final int height;

    /**
     * The order is id, label, bitrate, codec, width, height; since width and height are both int,
     * passing them reversed goes unnoticed.
     */
    public VideoQuality(String id, String label, int bitrate, String codec, int width, int height) {
        this.id = id;
        this.label = label;
        this.bitrate = bitrate;
        this.codec = codec;
        this.width = width;
        this.height = height;
    }

    public String getId() { return id; }

    public String getLabel() { return label; }

    public int getBitrate() { return bitrate; }

    public String getCodec() { return codec; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
