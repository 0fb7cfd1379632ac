package com.bitmovin.player.offline.file

import com.google.android.exoplayer2.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

/** One number kept in a file; a missing or unreadable file counts as 0. */
class CounterStorage(file: File) {
    private val atomicFile = AtomicFile(file)
    private var value: Int? = null

    /**
     * The file is read at most once until clear(); a missing file gives 0, and that 0 is cached
     * too.
     */
    fun load(): Int = value ?: (if (atomicFile.exists()) read() else 0).also { value = it }

    /**
     * A truncated or unreadable file also counts as 0 rather than failing the load.
     */
    private fun read(): Int = try {
        DataInputStream(atomicFile.openRead()).use { it.readInt() }
    } catch (e: IOException) {
        0
    }

    @Throws(IOException::class)
    fun save(count: Int) {
        val stream = atomicFile.startWrite()
        DataOutputStream(stream).writeInt(count)
        atomicFile.endWrite(stream)
        value = count
    }

    /** Forgets the loaded value, so the next load reads the file again. */
    fun clear() {
        value = null
    }
}

enum class DownloadManagerState { SUSPENDED, RESUMABLE }

/** The download manager's state kept in a file; a missing file means downloads may resume. */
class DownloadManagerStateStorage(file: File) {
    private val counter = CounterStorage(file)

    /**
     * Any stored number other than 1, including 0 from a missing file, means RESUMABLE.
     */
    fun load(): DownloadManagerState =
        if (counter.load() == SUSPENDED) DownloadManagerState.SUSPENDED else DownloadManagerState.RESUMABLE

    @Throws(IOException::class)
    fun save(state: DownloadManagerState) = counter.save(if (state == DownloadManagerState.SUSPENDED) SUSPENDED else 0)

    fun clear() = counter.clear()

    private companion object {
        const val SUSPENDED = 1
    }
}
