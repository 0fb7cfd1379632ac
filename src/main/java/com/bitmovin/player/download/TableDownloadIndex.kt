package com.bitmovin.player.download

import android.database.DatabaseUtils
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex

internal class TableDownloadIndex(databaseProvider: DatabaseProvider, tableName: String) : DefaultDownloadIndex(databaseProvider, tableName) {
    init {
        // The table name is quoted and escaped before the parent class uses it in SQL statements.
        this.tableName = DatabaseUtils.sqlEscapeString(tableName)
    }
}
