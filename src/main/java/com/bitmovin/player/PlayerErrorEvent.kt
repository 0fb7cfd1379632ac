/*
 * Wraps an ErrorEvent as a PlayerEvent by passing it to the base constructor.
 */
package com.bitmovin.player

import com.bitmovin.player.api.event.data.ErrorEvent

class PlayerErrorEvent(errorEvent: ErrorEvent) : PlayerEvent(errorEvent)
