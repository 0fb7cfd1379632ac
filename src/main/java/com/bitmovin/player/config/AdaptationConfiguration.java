package com.bitmovin.player.config;

public class AdaptationConfiguration {
    public static final int DEFAULT_MAX_SELECTABLE_VIDEO_BITRATE = Integer.MAX_VALUE;

    private Integer maxSelectableVideoBitrate;
    private Boolean allowRebuffering;

    public Integer getMaxSelectableVideoBitrate() { return maxSelectableVideoBitrate; }

    public void setMaxSelectableVideoBitrate(Integer bitsPerSecond) { this.maxSelectableVideoBitrate = bitsPerSecond; }

    public Boolean isAllowRebuffering() { return allowRebuffering; }

    public void setAllowRebuffering(Boolean allow) { this.allowRebuffering = allow; }
}
