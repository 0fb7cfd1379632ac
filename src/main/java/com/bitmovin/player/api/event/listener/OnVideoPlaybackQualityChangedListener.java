/*
 * Single-method callback for VideoPlaybackQualityChangedEvent; its EventListener type argument
 * names the same event class.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.VideoPlaybackQualityChangedEvent;

public interface OnVideoPlaybackQualityChangedListener extends EventListener<VideoPlaybackQualityChangedEvent> {
    void onVideoPlaybackQualityChanged(VideoPlaybackQualityChangedEvent event);
}
