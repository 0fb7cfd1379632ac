package com.bitmovin.player.offline.state

import android.util.Log
import com.bitmovin.player.offline.file.CounterStorage
import com.bitmovin.player.offline.file.DownloadManagerState
import com.bitmovin.player.offline.file.DownloadManagerStateStorage
import java.io.File
import java.io.IOException

/**
 * Encapsulates persistent access to the various download state and progress.
 *
 * @param completedTasksFile The file where the total amount of successfully finished download
 * tasks should be stored.
 * @param completedTaskWeightFile The file where the total amount of successfully finished download
 * task weight should be stored.
 * @param offlineStateFile The file where the offline download manager state should be stored.
 */
class DownloadStateStore(
    completedTasksFile: File,
    completedTaskWeightFile: File,
    offlineStateFile: File,
) {
    private val stateStorage = DownloadManagerStateStorage(offlineStateFile)
    private val completedTasksStorage = CounterStorage(completedTasksFile)
    private val completedTaskWeightStorage = CounterStorage(completedTaskWeightFile)

    /**
     * Loaded once at construction, so every reader sees the persisted state until setState or
     * reload replaces it.
     */
    private var currentState: DownloadManagerState = stateStorage.load()

    /** The last known [DownloadManagerState] of the download manager */
    val state: DownloadManagerState
        get() = currentState

    /** Indicates the number of finished download tasks */
    var completedTaskCount: Int = completedTasksStorage.load()
        private set

    /** Indicates the total weight of all successfully finished download tasks */
    var completedTaskWeight: Int = completedTaskWeightStorage.load()
        private set

    /**
     * A failed write is only printed; the in-memory total keeps the new value, so memory and file
     * can differ until the next successful save.
     */
    private fun saveCompletedTaskWeight() {
        try {
            completedTaskWeightStorage.save(completedTaskWeight)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun saveCompletedTasks() {
        try {
            completedTasksStorage.save(completedTaskCount)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Sets and stores the supplied [DownloadManagerState].
     * @param state [DownloadManagerState] to store
     */
    fun setState(state: DownloadManagerState) {
        // The in-memory state is updated before the write, so state reflects the new value even
        // when saving throws.
        this.currentState = state
        try {
            stateStorage.save(state)
        } catch (e: IOException) {
            Log.d("Bitmovin", "Could not store download manager state")
            e.printStackTrace()
        }
    }

    /**
     * Adds the supplied [weight] to the total weight of completed download tasks
     * and stores it.
     * @param weight The weight of the completed download task to add.
     */
    fun addCompletedTaskWeight(weight: Int) {
        // Both the increment and the save happen inside this block, so each save writes the total
        // that was just computed.
        synchronized(completedTaskWeightStorage) {
            completedTaskWeight += weight
            saveCompletedTaskWeight()
        }
    }

    /** Increments the number of completed download tasks. */
    fun incrementCompletedTaskCount() {
        synchronized(completedTasksStorage) {
            completedTaskCount++
            saveCompletedTasks()
        }
    }

    /** Clears the stored states and reloads them from storage. */
    fun reload() {
        // Each storage is cleared before loading, so the load calls read the files again instead
        // of returning earlier values.
        stateStorage.clear()
        completedTasksStorage.clear()
        completedTaskWeightStorage.clear()
        // State, count and weight are reassigned from the freshly loaded values, replacing any
        // in-memory changes that were never saved.
        currentState = stateStorage.load()
        completedTaskCount = completedTasksStorage.load()
        completedTaskWeight = completedTaskWeightStorage.load()
    }
}
