/*
 * The two track kinds; subtitles and thumbnails are both TEXT.
 */
package com.bitmovin.player.config.track;

public enum TrackType { TEXT, AUDIO }
