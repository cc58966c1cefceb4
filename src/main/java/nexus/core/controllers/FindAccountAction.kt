/*
 * Database action that looks up an account by id. Because invoke returns Unit, the result of
 * findBy, possibly null, is written into the caller's Ref box.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.jvm.internal.Ref

import nexus.core.models.AccountObject

internal class FindAccountAction constructor(
    private val dbAccount: Ref.ObjectRef<AccountObject?>,
    private val accountId: String
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        dbAccount.element = AccountObject.findBy(db, accountId)
    }

}
