package com.bitmovin.player.config.media;

import com.bitmovin.player.config.drm.DRMConfiguration;
import com.bitmovin.player.config.track.SubtitleTrack;
import com.bitmovin.player.config.track.ThumbnailTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One source the player loads: its media in one format, with title, DRM, subtitles and options.
 */
public class SourceItem {
    private final MediaSource mediaSource;
    private String title;
    private String description;
    /**
     * These collections are final and returned directly by their getters, so callers add to them
     * in place.
     */
    private final SourceOptions options = new SourceOptions();
    private final List<DRMConfiguration> drmConfigurations = new ArrayList<>();
    private final List<SubtitleTrack> subtitleTracks = new ArrayList<>();
    private ThumbnailTrack thumbnailTrack;

    public SourceItem(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    /**
     * The format is taken from the URL's extension (.mpd, .m3u8, .ism or .isml manifests, .mp4
     * and other files played progressively); a null URL gives an item without a source.
     *
     * @throws IllegalArgumentException when the extension names no known format
     */
    public SourceItem(String url) {
        // A null URL skips guessing and leaves mediaSource null; the getters below then return
        // null or an empty list.
        this(url == null ? null : guessSource(url));
    }

    private static MediaSource guessSource(String url) {
        // Only the path is tested, so a query after the extension, as in "a.mpd?x=1", still
        // matches.
        String path = android.net.Uri.parse(url).getPath();
        // Locale.ROOT keeps lowercasing independent of the device language. A URI without a path
        // matches nothing and ends in the exception.
        String lower = path == null ? "" : path.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".mpd")) return new DASHSource(url);
        if (lower.endsWith(".m3u8")) return new HLSSource(url);
        // The tests run in order, and a Smooth manifest ending in "/Manifest" matches here after
        // lowercasing.
        if (lower.endsWith("/manifest") || lower.endsWith(".ism") || lower.endsWith(".isml")) return new SmoothSource(url);
        // matches needs the whole path to fit, so the extension must come last: "clip.mp4"
        // matches, "clip.mp4.bak" does not.
        if (lower.matches(".*\\.(mp4|m4a|m4v|mp3|aac|webm|mkv|ts|ogg)$")) return new ProgressiveSource(url);
        throw new IllegalArgumentException("Could not detect the source type of " + url);
    }

    /** The format of the source, or null when the item has none. */
    public MediaSourceType getType() {
        return mediaSource == null ? null : mediaSource.getType();
    }

    public MediaSource getMediaSource() { return mediaSource; }

    public String getUrl() { return mediaSource == null ? null : mediaSource.getUrl(); }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public SourceOptions getOptions() { return options; }

    public List<DRMConfiguration> getDrmConfigurations() { return drmConfigurations; }

    public void addDRMConfiguration(DRMConfiguration configuration) { drmConfigurations.add(configuration); }

    public List<SubtitleTrack> getSubtitleTracks() { return subtitleTracks; }

    public void addSubtitleTrack(SubtitleTrack track) { subtitleTracks.add(track); }

    public ThumbnailTrack getThumbnailTrack() { return thumbnailTrack; }

    public void setThumbnailTrack(ThumbnailTrack track) { thumbnailTrack = track; }

    /** The source if it is of that format, else null (or an empty list). */
    public DASHSource getDashSource() { return mediaSource instanceof DASHSource ? (DASHSource) mediaSource : null; }

    public HLSSource getHlsSource() { return mediaSource instanceof HLSSource ? (HLSSource) mediaSource : null; }

    public SmoothSource getSmoothSource() { return mediaSource instanceof SmoothSource ? (SmoothSource) mediaSource : null; }

    /**
     * Holds at most one element, since an item holds one source.
     */
    public List<ProgressiveSource> getProgressiveSources() {
        return mediaSource instanceof ProgressiveSource ? Collections.singletonList((ProgressiveSource) mediaSource) : Collections.emptyList();
    }

    /** The DRM configuration of the given scheme, or null. */
    public DRMConfiguration getDrmConfiguration(UUID uuid) {
        // The first match wins, and a null uuid matches nothing, so the result is null.
        for (DRMConfiguration configuration : drmConfigurations) {
            if (configuration.getUuid().equals(uuid)) return configuration;
        }
        return null;
    }
}
