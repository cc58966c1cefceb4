// Stand-in for com.bloomberg.selekt.android.SQLiteOpenParams of the Selekt library (no registry
// serves it): the parameters SQLiteOpenHelper opens its database with.
package com.bloomberg.selekt.android

import com.bloomberg.selekt.SQLiteJournalMode

class SQLiteOpenParams(val journalMode: SQLiteJournalMode)
