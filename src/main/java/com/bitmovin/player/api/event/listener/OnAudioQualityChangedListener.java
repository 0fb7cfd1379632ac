/*
 * Single-method callback for AudioQualityChangedEvent; its EventListener type argument names the
 * same event class.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AudioQualityChangedEvent;

public interface OnAudioQualityChangedListener extends EventListener<AudioQualityChangedEvent> {
    void onAudioQualityChanged(AudioQualityChangedEvent event);
}
