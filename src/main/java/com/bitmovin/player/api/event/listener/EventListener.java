package com.bitmovin.player.api.event.listener;

/** Marker of the listener interfaces: each has one method named after it, taking its event. */
public interface EventListener<E extends com.bitmovin.player.api.event.data.BitmovinPlayerEvent> {
}
