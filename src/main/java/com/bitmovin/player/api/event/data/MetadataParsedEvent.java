package com.bitmovin.player.api.event.data;

import com.bitmovin.player.model.Metadata;

/** Timed metadata as it is parsed, ahead of playback; the type names its source: "ID3", "EMSG" or "SCTE". */
public class MetadataParsedEvent extends BitmovinPlayerEvent {
    private final Metadata metadata;
    private final String type;

    /**
     * Neither argument is checked, so a null metadata or type reaches listeners as is.
     */
    public MetadataParsedEvent(Metadata metadata, String type) {
        this.metadata = metadata;
        this.type = type;
    }

    public Metadata getMetadata() { return metadata; }

    public String getType() { return type; }
}
