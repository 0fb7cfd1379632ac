package com.bitmovin.player.config.track;

/** A WebVTT file of preview thumbnails of a source. */
public class ThumbnailTrack extends Track {
    public ThumbnailTrack(String id, String url) {
        // It has no label, is never the default, and uses TEXT like subtitles.
        super(id, null, url, TrackType.TEXT, false);
    }
}
