/*
 * Single-method callback for VideoQualityChangedEvent; its EventListener type argument names the
 * same event class.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.VideoQualityChangedEvent;

public interface OnVideoQualityChangedListener extends EventListener<VideoQualityChangedEvent> {
    void onVideoQualityChanged(VideoQualityChangedEvent event);
}
