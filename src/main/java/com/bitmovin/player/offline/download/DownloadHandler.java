/*
 * Contract for a download handler: it reports preparation and activity, exposes the current
 * options, turns chosen options into download requests and deletion keys, and releases its
 * resources.
 */
package com.bitmovin.player.offline.download;

import com.bitmovin.player.offline.options.OfflineContentOptions;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.util.List;

public interface DownloadHandler {
    boolean isDownloading();
    boolean isPrepared();
    void setListener(DownloadListener listener);
    OfflineContentOptions getOptions();
    List<DownloadRequest> createDownloadRequests(OfflineContentOptions options);
    List<String> getDeletionKeys(OfflineContentOptions options);
    void release();
}
