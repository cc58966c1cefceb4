// Stand-in for com.bloomberg.selekt.android.ISQLiteOpenHelper of the Selekt library (no registry
// serves it): the open helper's contract, its configuration and its lifecycle callback.
package com.bloomberg.selekt.android

interface ISQLiteOpenHelper {
    val writableDatabase: SQLiteDatabase

    fun close()

    /**
     * [key] would be the encryption key; this stand-in opens plain android.database.sqlite
     * databases, so it is not used.
     */
    class Configuration(val callback: Callback, val key: ByteArray?, val name: String?)

    interface Callback {
        fun onConfigure(database: SQLiteDatabase) {}

        fun onCreate(database: SQLiteDatabase)

        fun onDowngrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

        fun onOpen(database: SQLiteDatabase) {}

        fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }
}
