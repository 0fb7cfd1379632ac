/*
 * Holds buffer settings; audio and video share one BufferMediaTypeConfiguration, created with
 * defaults and non-null until a setter replaces it.
 */
package com.bitmovin.player.config.buffer;

import com.bitmovin.player.config.Configuration;

public class BufferConfiguration extends Configuration {
    private BufferMediaTypeConfiguration audioAndVideo = new BufferMediaTypeConfiguration();

    public BufferMediaTypeConfiguration getAudioAndVideo() { return audioAndVideo; }

    public void setAudioAndVideo(BufferMediaTypeConfiguration configuration) { this.audioAndVideo = configuration; }
}
