package com.bitmovin.player.events.dispatch

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The listeners of one listener interface, kept in the comparator's order; iteration works on a
 * snapshot, so listeners may be added or removed while an event is dispatched.
 */
internal class ListenerList<T>(private val comparator: Comparator<T>) : AbstractCollection<T>() {
    private val items = CopyOnWriteArrayList<T>()

    override val size: Int get() = items.size

    override fun iterator(): Iterator<T> = items.iterator()

    @Synchronized
    fun add(item: T) {
        var index = items.size
        // This steps back past items that compare greater, so equal items keep insertion order.
        // For example, adding 2 to [1,3,3] gives [1,2,3,3].
        while (index > 0 && comparator.compare(items[index - 1], item) > 0) index--
        items.add(index, item)
    }

    /**
     * Every item the comparator calls equal is removed, not only one that equals() matches.
     */
    @Synchronized
    fun remove(item: T): Boolean = items.removeAll { comparator.compare(it, item) == 0 }
}
