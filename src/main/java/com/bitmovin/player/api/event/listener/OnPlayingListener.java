/*
 * Callback with one method, onPlaying, taking the PlayingEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.PlayingEvent;

public interface OnPlayingListener extends EventListener<PlayingEvent> {
    void onPlaying(PlayingEvent event);
}
