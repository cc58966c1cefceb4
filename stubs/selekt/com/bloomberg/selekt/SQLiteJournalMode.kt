// Stand-in for com.bloomberg.selekt.SQLiteJournalMode of the Selekt library (no registry serves it):
// the journal mode a database is opened with.
package com.bloomberg.selekt

enum class SQLiteJournalMode {
    WAL
}
