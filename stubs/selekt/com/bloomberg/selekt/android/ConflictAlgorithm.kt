// Stand-in for com.bloomberg.selekt.android.ConflictAlgorithm of the Selekt library (no registry
// serves it): each value maps to the android.database.sqlite conflict constant.
package com.bloomberg.selekt.android

import android.database.sqlite.SQLiteDatabase as AndroidDatabase

enum class ConflictAlgorithm(internal val value: Int) {
    IGNORE(AndroidDatabase.CONFLICT_IGNORE),
    REPLACE(AndroidDatabase.CONFLICT_REPLACE)
}
