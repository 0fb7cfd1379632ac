/*
 * Keeps one player configuration and hands it out until setPlayerConfiguration replaces it. The
 * source configuration is read from whichever configuration is current. The track-selection
 * answers and the tunneling flag are fixed values that never look at the configuration.
 */
package com.bitmovin.player.service.config

import com.bitmovin.player.abr.PlayerTrackSelector
import com.bitmovin.player.api.event.data.ConfigurationUpdatedEvent
import com.bitmovin.player.api.event.listener.OnConfigurationUpdatedListener
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.SourceConfiguration
import com.bitmovin.player.core.ComponentBase
import com.bitmovin.player.events.dispatch.EventEmitter

/**
 * Holds the configuration the player was set up with; a new one is announced with a
 * ConfigurationUpdated event.
 */
internal class DefaultConfigProvider(
    private val eventEmitter: EventEmitter,
    private var configuration: PlayerConfiguration
) : ComponentBase(), ConfigProvider {

    override fun getPlayerConfiguration(): PlayerConfiguration = configuration

    override fun setPlayerConfiguration(configuration: PlayerConfiguration) {
        this.configuration = configuration
        // The event is dispatched after the field is set, so a listener that calls
        // getPlayerConfiguration already gets the new configuration.
        eventEmitter.dispatchEvent(OnConfigurationUpdatedListener::class, ConfigurationUpdatedEvent(configuration))
    }

    /**
     * The result is null when the current configuration carries no source configuration.
     */
    override fun getSourceConfiguration(): SourceConfiguration? = configuration.sourceConfiguration

    override fun getTrackSelectionPreferences() = PlayerTrackSelector.TrackSelectionPreferences(null, null)

    override fun getTrackSelectionConstraints() = PlayerTrackSelector.TrackSelectionConstraints(Int.MAX_VALUE, Int.MAX_VALUE)

    override fun isTunnelingEnabled(): Boolean = false
}
