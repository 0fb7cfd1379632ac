/*
 * Prepares HLS content for offline download. The URL comes from the item's HLS source, and an
 * HlsMediaSource built with the given data source factory is wrapped in a DownloadHelper. The
 * helper also gets a MediaItem with the same URI and the HLS mime type, the default track selector
 * parameters and an empty renderer capabilities array. Unlike the DASH handler it builds no
 * manifest mapping before loading, and all its state lives in the base class.
 */
package com.bitmovin.player.offline.handler.hls;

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
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class HlsDownloadHandler extends OfflineDownloadHandler {
    public HlsDownloadHandler(OfflineContent offlineContent, String userAgent, Context context, int contentIndex) {
        super(offlineContent, userAgent, context, contentIndex);
    }

    @Override
    protected DownloadHelper createDownloadHelper(DataSource.Factory factory) {
        HlsMediaSource source = new HlsMediaSource.Factory(factory).createMediaSource(this.getSourceUri());
        return DownloadHelperFactory.createDownloadHelper(
                new MediaItem.Builder().setUri(this.getSourceUri()).setMimeType(this.getMimeType()).build(),
                source, DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS_WITHOUT_CONTEXT,
                new RendererCapabilities[0]
        );
    }

    @Override
    protected Uri resolveSourceUri(SourceItem sourceItem) {
        return Uri.parse(sourceItem.getHlsSource().getUrl());
    }

    @Override
    protected String getMimeType() {
        return ContentType.Hls.getValue();
    }

    @Override
    protected StreamKey toStreamKey(DownloadSource source) {
        // Only download sources whose value is already a StreamKey yield one; any other value
        // gives null.
        return source.getValue() instanceof StreamKey ? (StreamKey) source.getValue() : null;
    }
}
