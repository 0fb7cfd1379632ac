package com.bitmovin.player.config;

import com.google.android.exoplayer2.upstream.cache.Cache;

/**
 * Every tweak is null until set, so each keeps the engine's behaviour by default.
 */
public class TweaksConfiguration {
    private Integer localDynamicDashWindowUpdateInterval;
    /**
     * Held by reference: the cache passed in is the one used, shared with whoever else holds it.
     */
    private Cache exoPlayerCache;
    private Integer bandwidthEstimateWeightLimit;

    /** How often a dynamic DASH manifest is reloaded, in seconds; null keeps the default. */
    public Integer getLocalDynamicDashWindowUpdateInterval() { return localDynamicDashWindowUpdateInterval; }

    public void setLocalDynamicDashWindowUpdateInterval(Integer seconds) { this.localDynamicDashWindowUpdateInterval = seconds; }

    /** A cache the media data is read through and written to; null plays without one. */
    public Cache getExoPlayerCache() { return exoPlayerCache; }

    public void setExoPlayerCache(Cache cache) { this.exoPlayerCache = cache; }

    /** How much recent transfer history the bandwidth estimate weighs; null keeps the default. */
    public Integer getBandwidthEstimateWeightLimit() { return bandwidthEstimateWeightLimit; }

    public void setBandwidthEstimateWeightLimit(Integer limit) { this.bandwidthEstimateWeightLimit = limit; }
}
