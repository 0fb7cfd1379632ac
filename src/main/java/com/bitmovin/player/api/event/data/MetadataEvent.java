package com.bitmovin.player.api.event.data;

import com.bitmovin.player.model.Metadata;

/** Timed metadata that playback has reached; the type names its source: "ID3", "EMSG" or "SCTE". */
public class MetadataEvent extends BitmovinPlayerEvent {
    private final Metadata metadata;
    private final String type;

    /**
     * Neither argument is checked, so a null metadata or type reaches listeners as is.
     */
    public MetadataEvent(Metadata metadata, String type) {
        this.metadata = metadata;
        this.type = type;
    }

    public Metadata getMetadata() { return metadata; }

    public String getType() { return type; }
}
