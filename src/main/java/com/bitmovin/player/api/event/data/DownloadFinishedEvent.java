/*
 * Holds the outcome of one HTTP download in seven final fields, set only by the constructor and
 * read back through plain getters. The success flag is stored separately from httpStatus, so the
 * two are not derived from each other here.
 */
package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.network.HttpRequestType;

/** One finished HTTP download: what it loaded, where from, how long it took and how it ended. */
public class DownloadFinishedEvent extends BitmovinPlayerEvent {
    private final HttpRequestType downloadType;
    private final String url;
    private final String lastRedirectLocation;
    /**
     * A double, while size is a long; the constructor takes both as given, so their units are the
     * caller's.
     */
    private final double downloadTime;
    private final int httpStatus;
    /**
     * A long, so sizes beyond the int range fit.
     */
    private final long size;
    private final boolean success;

    public DownloadFinishedEvent(HttpRequestType downloadType, String url, String lastRedirectLocation, double downloadTime, int httpStatus, long size, boolean success) {
        this.downloadType = downloadType;
        this.url = url;
        this.lastRedirectLocation = lastRedirectLocation;
        this.downloadTime = downloadTime;
        this.httpStatus = httpStatus;
        this.size = size;
        this.success = success;
    }

    public HttpRequestType getDownloadType() { return downloadType; }

    public String getUrl() { return url; }

    public String getLastRedirectLocation() { return lastRedirectLocation; }

    public double getDownloadTime() { return downloadTime; }

    public int getHttpStatus() { return httpStatus; }

    public long getSize() { return size; }

    public boolean isSuccess() { return success; }
}
