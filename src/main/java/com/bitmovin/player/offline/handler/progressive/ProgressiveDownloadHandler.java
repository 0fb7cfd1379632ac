/*
 * Tracks the offline download of one progressive MP4 on top of the base tracker. The base class
 * builds requests and deletion keys for its own entries, and this class appends one MP4 request or
 * deletion key depending on the video option's action. Download events are sorted by mime type:
 * MP4 events update videoState through resolveState, and WebVTT events go to the base updateState.
 * A change that does not complete a download triggers notifyDownloading. initialize sets the
 * starting videoState, and getOptions requires a prepared handler.
 */
package com.bitmovin.player.offline.handler.progressive;

import android.content.Context;
import android.net.Uri;

import com.bitmovin.player.config.media.ProgressiveSource;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.download.DownloadHelperFactory;
import com.bitmovin.player.offline.DownloadDataCodec;
import com.bitmovin.player.offline.OfflineContent;
import com.bitmovin.player.offline.download.BaseDownloadTracker;
import com.bitmovin.player.offline.download.DownloadUtilsKt;
import com.bitmovin.player.offline.file.OfflineTrack;
import com.bitmovin.player.offline.options.OfflineContentOptions;
import com.bitmovin.player.offline.options.OfflineOptionEntryAction;
import com.bitmovin.player.offline.options.OfflineOptionEntryState;
import com.bitmovin.player.offline.options.ThumbnailOfflineOptionEntry;
import com.bitmovin.player.util.ContentType;
import com.bitmovin.player.util.common.CastSessionValidator;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles a single progressive MP4 as one video entry tracked in videoState, while the base class
 * tracks thumbnails and WebVTT.
 */
public class ProgressiveDownloadHandler extends BaseDownloadTracker {
    /**
     * Set to NOT_DOWNLOADED by initialize, then overwritten from stored tracks, download state
     * changes and removals.
     */
    private OfflineOptionEntryState videoState;

    public ProgressiveDownloadHandler(OfflineContent offlineContent, String userAgent, Context context, int contentIndex) {
        super(offlineContent, userAgent, context, contentIndex);
    }

    @Override
    public List<DownloadRequest> createDownloadRequests(OfflineContentOptions offlineContentOptions) {
        // Copies the base list, so appending the MP4 request leaves the base result untouched.
        List downloadRequests = new ArrayList(super.createDownloadRequests(offlineContentOptions));
        // The encoded content and index travel with the request as its data; this runs even when
        // no request is added.
        byte[] data = DownloadDataCodec.encode(this.getOfflineContent(), this.getContentIndex());
        OfflineOptionEntryAction action = DownloadUtilsKt.getVideoAction(offlineContentOptions);
        // A null video action means there is no video entry to act on, so only the base requests
        // are returned.
        if (action == null) {
            return downloadRequests;
        } else {
            if (action == OfflineOptionEntryAction.DOWNLOAD) {
                // The fixed key (0, 0, 0) gives the single video its stream id. getDeletionKeys
                // builds the same id, so both places must keep the same key.
                DownloadRequest request = (new DownloadRequest.Builder(this.toStreamId(new StreamKey(0, 0, 0)), this.getSourceUri()))
                    .setMimeType(ContentType.Container.Mp4.getValue()).setData(data).build();
                downloadRequests.add(request);
            }

            return downloadRequests;
        }
    }

    @Override
    public List<String> getDeletionKeys(OfflineContentOptions offlineContentOptions) {
        List deletionKeys = new ArrayList(super.getDeletionKeys(offlineContentOptions));
        OfflineOptionEntryAction action = DownloadUtilsKt.getVideoAction(offlineContentOptions);
        if (action == null) {
            return deletionKeys;
        } else {
            // Only DELETE adds a key; other actions leave the base keys as they are.
            if (action == OfflineOptionEntryAction.DELETE) {
                deletionKeys.add(this.toStreamId(new StreamKey(0, 0, 0)));
            }

            return deletionKeys;
        }
    }

    @Override
    public OfflineContentOptions getOptions() {
        // Throws IllegalStateException until isPrepared reports true; after that it combines
        // videoState with the base thumbnail entry.
        if (!this.isPrepared()) {
            throw new IllegalStateException("DownloadHandler not prepared");
        } else {
            ThumbnailOfflineOptionEntry thumbnailOption = this.getThumbnailEntry();
            return DownloadUtilsKt.createOptionsFor(this.videoState, thumbnailOption);
        }
    }

    @Override
    protected void applyTrackStates(OfflineTrack[] offlineTracks) {
        for (OfflineTrack offlineTrack : offlineTracks) {
            // Tracks not handled by the base class belong to the progressive video
            if (!this.applyTrackState(offlineTrack)) {
                // When several tracks fall through, the last one decides videoState.
                this.videoState = DownloadUtilsKt.stateFromInt(offlineTrack.getState());
            }
        }
    }

    @Override
    protected void onDownloadStateChanged(Download download) {
        super.onDownloadStateChanged(download);
        boolean changed = false;
        // Only downloads whose request mime type matches MP4 change videoState.
        if (CastSessionValidator.matchesMimeType(download.request.mimeType, ContentType.Container.Mp4.getValue())) {
            OfflineOptionEntryState newState = DownloadUtilsKt.resolveState(this.videoState, download.state);
            if (newState != this.videoState) {
                changed = true;
            }

            // The base state is set to NOT_DOWNLOADED on every MP4 event, so the video's progress
            // is held only in videoState.
            this.setState(OfflineOptionEntryState.NOT_DOWNLOADED);
            this.videoState = newState;
        } else if (CastSessionValidator.matchesMimeType(download.request.mimeType, ContentType.MimeType.WebVtt.getValue())) {
            // For subtitles the change flag is whatever the base updateState reports.
            changed = this.updateState(download);
        }

        // A completed download is excluded from the downloading notification even when the state
        // changed.
        if (changed && download.state != Download.STATE_COMPLETED) {
            this.notifyDownloading();
        }

    }

    @Override
    protected void onDownloadRemoved(Download download) {
        // The base class handles the removal first, then the MP4 or WebVTT branch resets state.
        super.onDownloadRemoved(download);
        if (CastSessionValidator.matchesMimeType(download.request.mimeType, ContentType.Container.Mp4.getValue())) {
            this.setState(OfflineOptionEntryState.NOT_DOWNLOADED);
            // videoState takes whatever getState returns right after the reset.
            this.videoState = this.getState();
        } else if (CastSessionValidator.matchesMimeType(download.request.mimeType, ContentType.MimeType.WebVtt.getValue())) {
            this.resetState();
        }

    }

    @Override
    protected void initialize() {
        this.videoState = OfflineOptionEntryState.NOT_DOWNLOADED;
    }

    @Override
    protected Uri resolveSourceUri(SourceItem sourceItem) {
        // Only the first progressive source is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        ProgressiveSource source = sourceItem.getProgressiveSources().get(0);
        return Uri.parse(source.getUrl());
    }

    @Override
    protected DownloadHelper createDownloadHelper(DataSource.Factory factory) {
        ProgressiveMediaSource source = (new ProgressiveMediaSource.Factory(factory)).createMediaSource(this.getSourceUri());
        // The MediaItem is tagged with the MP4 container type directly, the same mime type that
        // the request and the event filters use.
        return DownloadHelperFactory.createDownloadHelper(
                (new MediaItem.Builder()).setUri(this.getSourceUri()).setMimeType(ContentType.Container.Mp4.getValue()).build(),
                source, DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS_WITHOUT_CONTEXT,
                new RendererCapabilities[0]
        );
    }
}
