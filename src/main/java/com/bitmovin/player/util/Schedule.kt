package com.bitmovin.player.util

/**
 * Items due at times in microseconds, each handed to the listener once, when the time given to
 * [refresh] reaches it. [seek] passes over the items before its target; [reset] hands them all on
 * again.
 */
class Schedule<T> {
    interface ScheduleListener<T> {
        fun onScteTagReceived(targetTimeUs: Long, data: T)
    }

    private class Item<T>(val timeUs: Long, val data: T, var handedOn: Boolean)

    private val items = mutableListOf<Item<T>>()
    private var listener: ScheduleListener<T>? = null
    /**
     * MIN_VALUE: before the first refresh, nothing counts as already past.
     */
    private var timeUs = Long.MIN_VALUE

    @Synchronized
    fun setListener(listener: ScheduleListener<T>?) {
        this.listener = listener
    }

    /** Adds an item due at [targetTimeUs]; one due before the time last given is not handed on. */
    @Synchronized
    fun add(targetTimeUs: Long, data: T) {
        // An item due before the current time is added as already handed on, so it never fires
        // late. The sort is stable, so items with equal times keep their adding order.
        items.add(Item(targetTimeUs, data, targetTimeUs < timeUs))
        items.sortBy { it.timeUs }
    }

    @Synchronized
    fun clear() = items.clear()

    /** Hands on the items due up to the time last given. */
    fun refresh() = refresh(timeUs)

    /** Hands on, in order, the items due up to [nowUs] that were not handed on yet. */
    @Synchronized
    fun refresh(nowUs: Long) {
        timeUs = nowUs
        // filter copies the list first, so a listener may add or clear items without disturbing
        // this loop.
        items.filter { !it.handedOn && it.timeUs <= nowUs }.forEach {
            it.handedOn = true
            listener?.onScteTagReceived(it.timeUs, it.data)
        }
    }

    /** Moves to [targetUs]: the items before it are passed over. */
    @Synchronized
    fun seek(targetUs: Long) {
        timeUs = targetUs
        // Items exactly at the target stay pending and fire on the next refresh.
        items.forEach { if (it.timeUs < targetUs) it.handedOn = true }
    }

    /** Back to the start: every item is handed on again as the time reaches it. */
    @Synchronized
    fun reset() {
        // Back to MIN_VALUE, so items added before the next refresh are not marked as passed.
        timeUs = Long.MIN_VALUE
        items.forEach { it.handedOn = false }
    }

    /** Playback ended: hands on every item not handed on yet. */
    fun end() = refresh(Long.MAX_VALUE)
}
