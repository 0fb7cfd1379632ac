package com.bitmovin.player.events.dispatch

import com.bitmovin.player.api.event.listener.EventListener

/** A listener with the priority it was registered with; equal pairs are one registration. */
internal data class PrioritizedListener(val priority: Int, val listener: EventListener<*>)
