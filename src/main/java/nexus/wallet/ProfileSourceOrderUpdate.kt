/*
 * Stores each profile source's position in the given array of public keys as its order, run
 * against a database. Keys with no matching row are skipped.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.util.Logger
import nexus.wallet.models.ProfileSourceObject

internal class ProfileSourceOrderUpdate(private val profileSources: Array<String>) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {

        try {

            profileSources.forEachIndexed { index, publicKey ->

                ProfileSourceObject.findBy(db, publicKey)?.apply {

                    order = index

                    update(db)
                }
            }

        } catch (ex: Exception) {

            // A failure stops the remaining updates and is only logged, never rethrown.
            Logger.log("WalletController:saveProfileSourceOrder", ex.toString())
        }
    }
}
