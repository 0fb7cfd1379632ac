/*
 * Has no fields: its type and inherited timestamp are all it tells listeners.
 */
package com.bitmovin.player.api.event.data;

public class CastStartEvent extends BitmovinPlayerEvent {
}
