/*
 * Copies a fetched balance and credit into the stored profile source with the given id, inside a
 * database callback. The row is written and announced on profileSourceUpdateEvent only when a
 * value differs. The callback returns null when no such source exists, and Unit otherwise,
 * including after a logged exception.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import nexus.wallet.methods.profile.ProfileSourceBalanceGet
import nexus.wallet.models.ProfileSourceObject

internal class BalanceSaver(private val profileSourceId: String,
                                   private val response: ProfileSourceBalanceGet.Response,
                                   private val controller: WalletController
) : (SQLiteDatabase) -> Unit? {

    override fun invoke(db: SQLiteDatabase): Unit? {
        return try {
            ProfileSourceObject.findBy(db, profileSourceId)?.let { profile ->

                var updated = false
                // Example: a stored balance of 10 and credit of 5, against a response of 10 and 7,
                // gives one write and one Update event. Matching values give neither.
                if (profile.balance == null || profile.balance != response.balance) {
                    profile.balance = response.balance
                    updated = true
                }

                if (profile.credit == null || profile.credit != response.credit) {
                    profile.credit = response.credit
                    updated = true
                }

                if (updated) {
                    profile.update(db)
                    controller.profileSourceUpdateEvent.accept(NotifyObject(NotifyType.Update, profile))
                }

            }
        } catch (ex: Exception) {
            Logger.log("WalletController:requestGetBalance", ex)
            Unit
        }
    }
}
