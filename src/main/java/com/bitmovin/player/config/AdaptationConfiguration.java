/*
 * Holds adaptive-streaming settings as plain fields; the boxed ones stay null until set, so
 * readers can tell unset from an explicit value, while preload is a primitive and starts as
 * DEFAULT_PRELOAD, true.
 */
package com.bitmovin.player.config;

public class AdaptationConfiguration extends Configuration {
    public static final boolean DEFAULT_PRELOAD = true;

    /**
     * Integer.MAX_VALUE as a cap excludes no rendition by bitrate.
     */
    public static final int DEFAULT_MAX_SELECTABLE_VIDEO_BITRATE = Integer.MAX_VALUE;

    /**
     * Starts null, not DEFAULT_MAX_SELECTABLE_VIDEO_BITRATE, so readers must treat null as no cap.
     */
    private Integer maxSelectableVideoBitrate;
    private Boolean allowRebuffering;
    private boolean preload = DEFAULT_PRELOAD;
    private Integer startupBitrate;

    public Integer getMaxSelectableVideoBitrate() { return maxSelectableVideoBitrate; }

    public void setMaxSelectableVideoBitrate(Integer bitsPerSecond) { this.maxSelectableVideoBitrate = bitsPerSecond; }

    public Boolean isAllowRebuffering() { return allowRebuffering; }

    public void setAllowRebuffering(Boolean allow) { this.allowRebuffering = allow; }

    /** Whether the source loads before play is called. */
    public boolean getPreload() { return preload; }

    public void setPreload(boolean preload) { this.preload = preload; }

    /** The bitrate estimate (bits per second) playback starts with; null or -1 keeps the default. */
    public Integer getStartupBitrate() { return startupBitrate; }

    public void setStartupBitrate(Integer bitsPerSecond) { this.startupBitrate = bitsPerSecond; }
}
