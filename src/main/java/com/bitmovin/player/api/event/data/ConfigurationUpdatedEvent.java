/*
 * Carries the configuration passed to the constructor, fixed afterwards; being typed as the
 * Configuration base, it can hold any subtype.
 */
package com.bitmovin.player.api.event.data;

import com.bitmovin.player.config.Configuration;

public class ConfigurationUpdatedEvent extends BitmovinPlayerEvent {
    private final Configuration configuration;

    public ConfigurationUpdatedEvent(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() { return configuration; }
}
