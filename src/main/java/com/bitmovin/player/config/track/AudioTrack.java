/*
 * A source's audio track: the shared track fields with type AUDIO, plus a language.
 */
package com.bitmovin.player.config.track;

public class AudioTrack extends Track {
    private final String language;

    public AudioTrack(String url, String label, String id, boolean isDefault, String language) {
        // Reorders the arguments into Track's id, label, url order.
        super(id, label, url, TrackType.AUDIO, isDefault);
        this.language = language;
    }

    public String getLanguage() { return language; }
}
