package com.bitmovin.player.config;

/** Base of the configuration parts; a ConfigurationUpdated event carries the part that changed. */
public abstract class Configuration {
}
