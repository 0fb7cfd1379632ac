/*
 * Prepares DASH content for offline download. The URL comes from the item's DASH source, and a
 * DashMediaSource with a DashManifestParser is wrapped in a DownloadHelper. Once the helper holds
 * the manifest, beforeLoad builds a track-group mapping from the first period. mapTrackIndex reads
 * that mapping, so beforeLoad must run before it; until then mapping is null. A download source
 * yields a stream key only when its value already is a StreamKey.
 */
package com.bitmovin.player.offline.dash.mapping;

import android.content.Context;
import android.net.Uri;

import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.download.DownloadHelperFactory;
import com.bitmovin.player.offline.OfflineContent;
import com.bitmovin.player.offline.download.OfflineDownloadHandler;
import com.bitmovin.player.offline.file.DownloadSource;
import com.bitmovin.player.util.ContentType;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;

public class DashDownloadHandler extends OfflineDownloadHandler {
    /**
     * Null until beforeLoad runs; each beforeLoad call replaces it.
     */
    private DashTrackGroupMapping mapping;
    private DashTrackGroupMapper mapper;

    public DashDownloadHandler(OfflineContent offlineContent, String userAgent, Context context, int contentIndex) {
        this(offlineContent, userAgent, context, contentIndex, new DashTrackGroupMapper());
    }

    @Override
    protected DownloadHelper createDownloadHelper(DataSource.Factory factory) {
        DashMediaSource source = new DashMediaSource.Factory(factory).setManifestParser(new DashManifestParser()).createMediaSource(this.getSourceUri());
        return DownloadHelperFactory.createDownloadHelper(
                new MediaItem.Builder().setUri(this.getSourceUri()).setMimeType(this.getMimeType()).build(),
                source, DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS_WITHOUT_CONTEXT,
                new RendererCapabilities[0]
        );
    }

    @Override
    protected Uri resolveSourceUri(SourceItem sourceItem) {
        return Uri.parse(sourceItem.getDashSource().getUrl());
    }

    @Override
    protected String getMimeType() {
        return ContentType.Dash.getValue();
    }

    @Override
    protected int mapTrackIndex(int trackGroupIndex, int trackIndex) {
        // A track group may span several adaptation sets; find the one holding the given track
        int[] adaptationSetIndices = mapping.getAdaptionSetIndicesPerTrackGroup().get(trackGroupIndex);
        int representationIndex = 0;
        int count = mapping.getAdaptationSets().get(adaptationSetIndices[0]).representations.size();

        int adaptationSetIndex = 0;
        // Representations are counted across the group's adaptation sets in order, and the loop
        // moves to the next set while the track index lies past the running total. Example: sets
        // {3, 5} holding 2 and 4 representations, with trackIndex 3. Since 3 >= 0 + 2, the loop
        // moves to set 5 with a total of 2 and a count of 4. Then 3 < 6 stops the loop, and 5 is
        // returned. A track index past the last set reads beyond adaptationSetIndices and throws.
        for (; trackIndex >= representationIndex + count; ++adaptationSetIndex) {
            representationIndex += count;
            count = mapping.getAdaptationSets().get(adaptationSetIndices[adaptationSetIndex + 1]).representations.size();
        }

        return adaptationSetIndices[adaptationSetIndex];
    }

    @Override
    protected void beforeLoad() {
        DashManifest manifest = (DashManifest)this.getDownloadHelper().getManifest();
        // Only period 0 is mapped, so later periods are not covered.
        Period period = manifest.getPeriod(0);
        mapping = mapper.createMapping(period);
    }

    @Override
    protected StreamKey toStreamKey(DownloadSource source) {
        return source.getValue() instanceof StreamKey ? (StreamKey) source.getValue() : null;
    }

    DashDownloadHandler(OfflineContent offlineContent, String userAgent, Context context, int contentIndex, DashTrackGroupMapper mapper) {
        super(offlineContent, userAgent, context, contentIndex);
        this.mapper = mapper;
    }
}
