/*
 * Single-method callback for ConfigurationUpdatedEvent; its EventListener type argument names the
 * same event class.
 */
package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.ConfigurationUpdatedEvent;

public interface OnConfigurationUpdatedListener extends EventListener<ConfigurationUpdatedEvent> {
    void onConfigurationUpdated(ConfigurationUpdatedEvent event);
}
