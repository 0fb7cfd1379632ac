package com.bitmovin.player.events.dispatch

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.listener.EventListener
import kotlin.reflect.KClass

/** Sends player events to the listeners registered for their listener interface. */
interface EventEmitter {
    fun <T : EventListener<E>, E : BitmovinPlayerEvent> dispatchEvent(listenerClass: KClass<T>, event: E)

    fun <T : EventListener<E>, E : BitmovinPlayerEvent> dispatchEventByJavaClass(listenerClass: Class<T>, event: E)

    fun addEventListener(listener: EventListener<*>)

    fun removeEventListener(listener: EventListener<*>)

    fun addLowPriorityListener(listener: EventListener<*>)

    fun removeLowPriorityListener(listener: EventListener<*>)

    fun <T : EventListener<E>, E : BitmovinPlayerEvent> emit(listenerClass: KClass<T>, event: E) =
        dispatchEvent(listenerClass, event)

    fun <T : EventListener<E>, E : BitmovinPlayerEvent> emit(listenerClass: Class<T>, event: E) =
        dispatchEventByJavaClass(listenerClass, event)
}
