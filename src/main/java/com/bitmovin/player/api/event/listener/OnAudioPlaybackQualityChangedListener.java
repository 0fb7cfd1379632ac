/*
 * Single-method callback for AudioPlaybackQualityChangedEvent; its EventListener type argument
 * names the same event class.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AudioPlaybackQualityChangedEvent;

public interface OnAudioPlaybackQualityChangedListener extends EventListener<AudioPlaybackQualityChangedEvent> {
    void onAudioPlaybackQualityChanged(AudioPlaybackQualityChangedEvent event);
}
