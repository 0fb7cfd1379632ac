/*
 * Formats a MediaSource reports; SourceItem picks one from a URL's extension.
 */
package com.bitmovin.player.config.media;

public enum MediaSourceType { DASH, HLS, PROGRESSIVE, SMOOTH }
