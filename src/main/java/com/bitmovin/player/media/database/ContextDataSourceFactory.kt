/*
 * Opens the player's own SQLite database on the application context and offers it as ExoPlayer's
 * database provider. Creation and upgrades leave the schema untouched, so a new database starts
 * with no tables. Opening with a lower version number than the stored one wipes the database
 * instead of failing: every object listed in sqlite_master is dropped, except sqlite_sequence.
 */
package com.bitmovin.player.media.database

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.util.Log

class ContextDataSourceFactory(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION),
    DatabaseProvider {

    companion object {
        private const val DATABASE_NAME: String = "bitmovin_internal.db"
        private const val DATABASE_VERSION: Int = 1
        private const val SQLITE_MASTER_TABLE_NAME: String = "sqlite_master"
        private const val SQLITE_MASTER_ELEMENT_TYPE: String = "type"
        private const val SQLITE_MASTER_ELEMENT_NAME: String = "name"
        private const val SQLITE_SEQUENCE_TABLE_NAME: String = "sqlite_sequence"
    }

    /**
     * Creates no tables, so a new database starts empty.
     */
    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * SQLiteOpenHelper's default onDowngrade throws, which would make the database impossible to
     * open. Dropping everything lets it open again, but empty.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        dropAllTables(db)
    }

    private fun dropAllTables(db: SQLiteDatabase) {
        // Reads the type and name of every schema object (tables, indexes, views, triggers), so
        // each one can be dropped with the matching DROP statement.
        val cursor = db.query(
            SQLITE_MASTER_TABLE_NAME,
            arrayOf(SQLITE_MASTER_ELEMENT_TYPE, SQLITE_MASTER_ELEMENT_NAME),
            null,
            null,
            null,
            null,
            null,
        )
        cursor.use {
            while (it.moveToNext()) {
                val type = it.getString(0)
                val name = it.getString(1)
                // SQLite refuses to drop its internal sqlite_sequence table, so it is skipped.
                if (SQLITE_SEQUENCE_TABLE_NAME != name) {
                    // IF EXISTS covers an index listed after its table: dropping the table already
                    // removed the index, so that DROP does nothing instead of failing.
                    val sql = "DROP $type IF EXISTS $name"
                    try {
                        db.execSQL(sql)
                    } catch (e: SQLException) {
                        Log.e("BitmovinDatabaseProvider", "Error executing $sql", e)
                    }
                }
            }
        }
    }
}
