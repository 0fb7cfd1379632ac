/*
 * Marks a URL as an HLS playlist; getType reports MediaSourceType.HLS.
 */
package com.bitmovin.player.config.media;

public class HLSSource extends MediaSource {
    public HLSSource(String url) {
        super(url);
    }

    @Override
    public MediaSourceType getType() { return MediaSourceType.HLS; }
}
