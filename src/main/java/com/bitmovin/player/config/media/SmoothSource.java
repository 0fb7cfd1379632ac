/*
 * Marks a URL as a Smooth Streaming manifest; getType reports MediaSourceType.SMOOTH.
 */
package com.bitmovin.player.config.media;

public class SmoothSource extends MediaSource {
    public SmoothSource(String url) {
        super(url);
    }

    @Override
    public MediaSourceType getType() { return MediaSourceType.SMOOTH; }
}
