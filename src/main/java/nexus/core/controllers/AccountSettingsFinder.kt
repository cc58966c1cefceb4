/*
 * Reads an account's settings inside a database task into a shared Ref.ObjectRef, so the caller
 * can read them once the task has run; null means none were found.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.jvm.internal.Ref

import nexus.core.kit.Account
import nexus.core.models.SettingsObject

internal class AccountSettingsFinder(
    private val settings: Ref.ObjectRef<SettingsObject?>,
    private val account: Account
) : (SQLiteDatabase) -> Unit {
    override fun invoke(database: SQLiteDatabase) {
        settings.element =
            SettingsObject.findBy(
                database, account.accountId
            )
    }
}
