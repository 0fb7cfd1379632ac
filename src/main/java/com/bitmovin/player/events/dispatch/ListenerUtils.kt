/*
 * Supplies the reflection and ordering helpers EventDispatcher relies on: a callback lookup that
 * derives the method name from the listener interface's simple name, and a comparator that orders
 * listeners by descending priority. The logger is created on first use under EventDispatcher's
 * class name.
 */
package com.bitmovin.player.events.dispatch

import com.bitmovin.player.api.event.data.BitmovinPlayerEvent
import com.bitmovin.player.api.event.listener.EventListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.Method
import kotlin.reflect.KClass

internal object ListenerUtils {

    private val lazyLogger = lazy { LoggerFactory.getLogger(EventDispatcher::class.java) }
    val logger: Logger by lazyLogger

    @Throws(NoSuchMethodException::class)
    fun <T : EventListener<*>> findListenerMethod(
        listenerClass: KClass<T>,
        event: BitmovinPlayerEvent
    ): Method {
        return searchListenerMethod(listenerClass, event)
    }

    @Throws(NoSuchMethodException::class)
    private fun <T : EventListener<*>> searchListenerMethod(
        listenerClass: KClass<T>,
        event: BitmovinPlayerEvent
    ): Method {
        // Throws if the class has no simple name.
        val methodName = toCallbackName(listenerClass.simpleName!!)
        for (method in listenerClass.java.methods) {
            // The first public method with the derived name whose first parameter accepts the
            // event's runtime class wins; if none matches, NoSuchMethodException is thrown.
            if (method.name == methodName && method.parameterTypes[0].isAssignableFrom(event.javaClass)) {
                return method
            }
        }

        throw NoSuchMethodException()
    }

    private fun toCallbackName(simpleName: String): String {
        // Turn 'OnExampleEventListener' into 'onExampleEvent'
        return (simpleName[0].lowercaseChar() + simpleName.substring(1)).replace("Listener", "")
    }

    private object ListenerOrderComparator : Comparator<PrioritizedListener> {
        override fun compare(o1: PrioritizedListener, o2: PrioritizedListener): Int {
            // Distinct listeners of the same priority never compare as 0, so both are kept.
            // Different priorities sort higher first: compare(priority 0, priority -1) gives -1 -
            // 0 = -1, placing the priority-0 listener ahead.
            if (o1 == o2) {
                return 0
            }
            return if (o1.priority == o2.priority) {
                1
            } else o2.priority - o1.priority
        }
    }

    internal val listenerComparator: Comparator<PrioritizedListener> = ListenerOrderComparator
}
