/*
 * Single-method callback that receives a PlaybackFinishedEvent, bound to that type through
 * EventListener.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.PlaybackFinishedEvent;

public interface OnPlaybackFinishedListener extends EventListener<PlaybackFinishedEvent> {
    void onPlaybackFinished(PlaybackFinishedEvent event);
}
