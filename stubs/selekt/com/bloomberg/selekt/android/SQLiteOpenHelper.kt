// Stand-in for com.bloomberg.selekt.android.SQLiteOpenHelper of the Selekt library (no registry
// serves it): wraps android.database.sqlite.SQLiteOpenHelper and hands its callbacks on to the
// configured ISQLiteOpenHelper.Callback.
package com.bloomberg.selekt.android

import android.content.Context
import com.bloomberg.selekt.SQLiteJournalMode
import android.database.sqlite.SQLiteDatabase as AndroidDatabase
import android.database.sqlite.SQLiteOpenHelper as AndroidOpenHelper

class SQLiteOpenHelper(
    context: Context,
    configuration: ISQLiteOpenHelper.Configuration,
    version: Int,
    openParams: SQLiteOpenParams
) : ISQLiteOpenHelper {
    private val callback = configuration.callback
    private var database: SQLiteDatabase? = null

    // The name is resolved through context.getDatabasePath, so a wrapping context chooses the file.
    private val helper = object : AndroidOpenHelper(context, configuration.name, null, version) {
        override fun onConfigure(db: AndroidDatabase) = callback.onConfigure(wrap(db))

        override fun onCreate(db: AndroidDatabase) = callback.onCreate(wrap(db))

        override fun onUpgrade(db: AndroidDatabase, oldVersion: Int, newVersion: Int) =
            callback.onUpgrade(wrap(db), oldVersion, newVersion)

        override fun onDowngrade(db: AndroidDatabase, oldVersion: Int, newVersion: Int) =
            callback.onDowngrade(wrap(db), oldVersion, newVersion)

        override fun onOpen(db: AndroidDatabase) = callback.onOpen(wrap(db))
    }

    init {
        helper.setWriteAheadLoggingEnabled(openParams.journalMode == SQLiteJournalMode.WAL)
    }

    override val writableDatabase: SQLiteDatabase
        get() = wrap(helper.writableDatabase)

    @Synchronized
    override fun close() {
        helper.close()
        database = null
    }

    // One wrapper per opened android database, so callers see the same object across calls.
    @Synchronized
    private fun wrap(db: AndroidDatabase): SQLiteDatabase =
        database?.takeIf { it.database === db } ?: SQLiteDatabase(db).also { database = it }
}
