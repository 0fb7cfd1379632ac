/*
 * Callback with one method, onAudioChanged, taking the AudioChangedEvent it is typed by.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AudioChangedEvent;

public interface OnAudioChangedListener extends EventListener<AudioChangedEvent> {
    void onAudioChanged(AudioChangedEvent event);
}
