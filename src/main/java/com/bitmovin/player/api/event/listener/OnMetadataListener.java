/*
 * Callback with one method, onMetadata, taking the MetadataEvent it handles.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.MetadataEvent;

public interface OnMetadataListener extends EventListener<MetadataEvent> {
    void onMetadata(MetadataEvent event);
}
