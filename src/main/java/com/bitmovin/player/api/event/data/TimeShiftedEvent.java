/*
 * Adds no fields or methods to its base event class.
 */
package com.bitmovin.player.api.event.data;

public class TimeShiftedEvent extends BitmovinPlayerEvent {
}
