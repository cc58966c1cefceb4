/*
 * Database action that saves an array of public profiles and puts only the first resulting
 * account, or null if there is none, into a caller-owned holder to be read after the action runs.
 */
package nexus.core.controllers

import com.bloomberg.selekt.android.SQLiteDatabase
import kotlin.jvm.internal.Ref
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject

internal class SaveProfilesAction(
    private val accountObj: Ref.ObjectRef<AccountObject?>,
    private val accountController: AccountController,
    private val profiles: Array<PublicProfile>
) : (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        accountObj.element = accountController.saveProfiles(database, profiles).firstOrNull()
    }

}
