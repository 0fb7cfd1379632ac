/*
 * Holds one audio rendition's values, fixed at construction; nothing checks them, so a null id,
 * label or codec passes through.
 */
package com.bitmovin.player.config.quality;

/** An audio rendition of a source. */
public class AudioQuality {
    private final String id;
    private final String label;
    private final int bitrate;
    private final String codec;

    public AudioQuality(String id, String label, int bitrate, String codec) {
        this.id = id;
        this.label = label;
        this.bitrate = bitrate;
        this.codec = codec;
    }

    public String getId() { return id; }

    public String getLabel() { return label; }

    /**
     * The bitrate as given by the creator; no unit is enforced here.
     */
    public int getBitrate() { return bitrate; }

    public String getCodec() { return codec; }
}
