package com.bitmovin.player

import com.bitmovin.player.api.event.data.ErrorEvent

/** A player error thrown to the caller, carrying its error event. */
open class PlayerEvent(val errorEvent: ErrorEvent) : Exception(errorEvent.message, errorEvent.cause)
