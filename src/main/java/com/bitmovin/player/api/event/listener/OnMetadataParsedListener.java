/*
 * Single-method callback that receives a MetadataParsedEvent, bound to that type through
 * EventListener.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.MetadataParsedEvent;

public interface OnMetadataParsedListener extends EventListener<MetadataParsedEvent> {
    void onMetadataParsed(MetadataParsedEvent event);
}
