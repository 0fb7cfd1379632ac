package com.bitmovin.player.config.track;

/** A track of a source: its id, label, an optional URL of its own, its kind and whether it is the default. */
public abstract class Track {
    private final String id;
    private final String label;
    private final String url;
    private final TrackType type;
    private final boolean isDefault;

    /**
     * Id, label and url may be null, as ThumbnailTrack's label and the off subtitle choice show.
     */
    protected Track(String id, String label, String url, TrackType type, boolean isDefault) {
        this.id = id;
        this.label = label;
        this.url = url;
        this.type = type;
        this.isDefault = isDefault;
    }

    public String getId() { return id; }

    public String getLabel() { return label; }

    public String getUrl() { return url; }

    public TrackType getType() { return type; }

    public boolean isDefault() { return isDefault; }
}
