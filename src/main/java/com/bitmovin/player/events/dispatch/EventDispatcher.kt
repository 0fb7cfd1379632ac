/*
 * Keeps listeners grouped by the listener interface they implement and delivers player events to
 * them through reflection. Adding and removing go through registerListener and unregisterListener
 * under the dispatcher's lock, at default priority 0 or low priority -1. dispatchEvent and
 * dispatchEventByJavaClass both end in invokeListeners, which holds the same lock while it walks
 * the list for the requested interface. It looks up the callback method once per interface and
 * invokes it on each listener.
 */
package com.bitmovin.player.events.dispatch

import android.os.Handler
import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.listener.EventListener
import com.bitmovin.player.core.ComponentBase
import java.lang.reflect.Method
import kotlin.reflect.KClass

internal class EventDispatcher(private val mainHandler: Handler) : ComponentBase(), EventEmitter {

    /**
     * Keyed by the first interface directly implemented by the listener's runtime class, so a
     * listener is reached only when that exact interface is dispatched.
     */
    private val listenersByClass: MutableMap<KClass<*>, ListenerList<PrioritizedListener>> = HashMap()

    /**
     * Filled lazily by invokeListeners, one method per listener interface, and reused for every
     * later event of that interface.
     */
    private val methodCache = HashMap<KClass<*>, Method>()

    @Synchronized
    private fun <T : EventListener<E>, E : BitmovinPlayerEvent> invokeListeners(
        listenerClass: KClass<T>,
        event: E
    ): Boolean {
        val listenerList = listenersByClass[listenerClass]

        if (listenerList.isNullOrEmpty()) {
            return false
        }

        for (listenerWrapper in listenerList) {
            // Stamped before each listener call, so each listener sees the time of its own call
            // rather than of the dispatch.
            event.timestamp = System.currentTimeMillis()
            try {

                // A missing method throws NoSuchMethodException from the lookup, which the catch
                // below handles like a failing listener.
                val listenerMethod = methodCache[listenerClass] ?: ListenerUtils.findListenerMethod(listenerClass, event)
                methodCache[listenerClass] = listenerMethod

                listenerMethod.invoke(listenerWrapper.listener, event)
            } catch (e: Exception) {
                ListenerUtils.logger.debug("Could not call event method on listener")
                mainHandler.post { throw e.cause ?: e }
            }
        }
        // Reports that at least one listener was registered; the public dispatch methods discard
        // it.
        return true
    }

    override fun <T : EventListener<E>, E : BitmovinPlayerEvent> dispatchEvent(listenerClass: KClass<T>, event: E) {
        dispatchEventByJavaClass(listenerClass.java, event)
    }

    override fun <T : EventListener<E>, E : BitmovinPlayerEvent> dispatchEventByJavaClass(listenerClass: Class<T>, event: E) {
        invokeListeners(listenerClass.kotlin, event)
    }

    @Synchronized
    override fun addEventListener(listener: EventListener<*>) {
        registerListener(listener, DEFAULT_LISTENER_PRIORITY)
    }

    @Synchronized
    override fun removeEventListener(listener: EventListener<*>) {
        unregisterListener(listener, DEFAULT_LISTENER_PRIORITY)
    }

    @Synchronized
    override fun removeLowPriorityListener(listener: EventListener<*>) {
        unregisterListener(listener, LOW_PRIORITY_LISTENER_PRIORITY)
    }

    @Synchronized
    override fun addLowPriorityListener(listener: EventListener<*>) {
        registerListener(listener, LOW_PRIORITY_LISTENER_PRIORITY)
    }

    private fun registerListener(listener: EventListener<*>, priority: Int) {
        // For an anonymous object implementing OnSeekListener this yields OnSeekListener.
        val listenerClass = listener::class.java.interfaces[0].kotlin
        var listenerList: ListenerList<PrioritizedListener>? = listenersByClass[listenerClass]
        if (listenerList == null) {
            listenerList = ListenerList(ListenerUtils.listenerComparator)
        }
        listenerList.add(PrioritizedListener(priority, listener))
        listenersByClass[listenerClass] = listenerList
    }

    private fun unregisterListener(listener: EventListener<*>, priority: Int) {
        val listenerClass = listener::class.java.interfaces[0].kotlin
        val listenerList = listenersByClass[listenerClass]
        // Builds a fresh wrapper with the given priority, so removal matches only if
        // PrioritizedListener treats it as equal to the registered one; an interface with no list
        // is ignored.
        listenerList?.remove(PrioritizedListener(priority, listener))
    }

    private companion object {
        // Listeners with a higher priority are called first
        const val DEFAULT_LISTENER_PRIORITY = 0
        const val LOW_PRIORITY_LISTENER_PRIORITY = -1
    }
}
