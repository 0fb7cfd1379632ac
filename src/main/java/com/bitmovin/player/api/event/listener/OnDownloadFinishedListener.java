/*
 * Single-method callback that receives a DownloadFinishedEvent, bound to that type through
 * EventListener.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.DownloadFinishedEvent;

public interface OnDownloadFinishedListener extends EventListener<DownloadFinishedEvent> {
    void onDownloadFinished(DownloadFinishedEvent event);
}
