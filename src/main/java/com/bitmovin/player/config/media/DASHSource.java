/*
 * Marks a URL as a DASH manifest; getType reports MediaSourceType.DASH.
 */
package com.bitmovin.player.config.media;

public class DASHSource extends MediaSource {
    public DASHSource(String url) {
        super(url);
    }

    @Override
    public MediaSourceType getType() { return MediaSourceType.DASH; }
}
