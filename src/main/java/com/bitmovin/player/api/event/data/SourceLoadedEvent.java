/*
 * Immutable event holding one source item; getSourceItem returns the very reference given to the
 * constructor, null included.
 */
package com.bitmovin.player.api.event.data;

public class SourceLoadedEvent extends BitmovinPlayerEvent {
    private final com.bitmovin.player.config.media.SourceItem sourceItem;

    public SourceLoadedEvent(com.bitmovin.player.config.media.SourceItem sourceItem) {
        this.sourceItem = sourceItem;
    }

    public com.bitmovin.player.config.media.SourceItem getSourceItem() { return sourceItem; }
}
