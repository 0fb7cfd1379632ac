package com.bitmovin.player.config.network;

/** What a request loads; data sources pass it on so requests can be told apart. */
public enum HttpRequestType {
    /**
     * HLS master and variant playlists have separate types, so their requests stay distinct.
     */
    UNKNOWN, MANIFEST_DASH, MANIFEST_HLS_MASTER, MANIFEST_HLS_VARIANT, MANIFEST_SMOOTH,
    MEDIA_PROGRESSIVE, MEDIA_VIDEO, MEDIA_AUDIO, MEDIA_SUBTITLES, KEY_HLS_AES, DRM_LICENSE_WIDEVINE
}
