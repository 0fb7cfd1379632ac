/*
 * A source's text track with its language and MIME type, typed TEXT. Its controller is the only
 * mutable field and stays null until setController is called.
 */
package com.bitmovin.player.config.track;

public class SubtitleTrack extends Track {
    private final String language;
    private final String mimeType;
    private SubtitleTrackController controller;

    public SubtitleTrack(String url, String mimeType, String label, String id, boolean isDefault, String language) {
        super(id, label, url, TrackType.TEXT, isDefault);
        this.mimeType = mimeType;
        this.language = language;
    }

    public String getLanguage() { return language; }

    public String getMimeType() { return mimeType; }

    public SubtitleTrackController getController() { return controller; }

    public void setController(SubtitleTrackController controller) { this.controller = controller; }
}
