/*
 * Callbacks that report a download handler's preparation, errors with a code and arguments,
 * progress, completion and state changes.
 */
package com.bitmovin.player.offline.download;

public interface DownloadListener {
    void onPrepared();
    void onError(int code, String... args);
    void onProgress(float progress);
    void onCompleted();
    void onStateChanged();
    void onActive();
    void onInactive();
}
