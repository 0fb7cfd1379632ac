/*
 * Marks a URL as a single media file played progressively; getType reports PROGRESSIVE.
 */
package com.bitmovin.player.config.media;

public class ProgressiveSource extends MediaSource {
    public ProgressiveSource(String url) {
        super(url);
    }

    @Override
    public MediaSourceType getType() { return MediaSourceType.PROGRESSIVE; }
}
