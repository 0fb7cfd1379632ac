package com.bitmovin.player.download

import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.WritableDownloadIndex

/**
 * A download index in a table of its own for each name. DefaultDownloadIndex is final and puts the
 * name into its SQL unquoted, so the name is handed on hex-encoded, which makes it a plain
 * identifier.
 */
internal class TableDownloadIndex(
    databaseProvider: DatabaseProvider,
    tableName: String,
    val index: DefaultDownloadIndex = DefaultDownloadIndex(databaseProvider, tableName.toByteArray().joinToString("") { "%02x".format(it) })
) : WritableDownloadIndex by index
