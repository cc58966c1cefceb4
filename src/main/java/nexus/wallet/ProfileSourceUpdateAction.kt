/*
 * Applies a profile source update notification to local storage. First, the source id is appended
 * to the account profile's sources if it is absent, and the profile is saved. This happens even
 * when the source row is missing or is skipped later. Then the stored source with that id is
 * overwritten from the notification, but only if its sourceId equals the notified sourceID. The
 * source is then saved and announced on profileSourceUpdateEvent.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.core.kit.Account
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import nexus.wallet.methods.notify.ProfileSourceUpdateNotify
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject

internal class ProfileSourceUpdateAction(
        private val account: Account,
        private val params: ProfileSourceUpdateNotify.Params,
        private val controller: WalletController

) : (SQLiteDatabase) -> Unit? {

    override fun invoke(db: SQLiteDatabase): Unit? {
        return try {
            ProfileObject.findBy(db, account.accountId)?.let { profile ->
                if (!profile.sources.toList().contains(params.id)) {
                    profile.sources = profile.sources.toList().toMutableList().also {
                        it.add(params.id)
                    }.toTypedArray()
                    profile.update(db)
                }
                ProfileSourceObject.findBy(db, params.id)?.let { profileSource ->
                    if (profileSource.sourceId == params.sourceID) {
                        profileSource.apply {
                            sourceId = params.sourceID
                            balance = params.balance
                            credit = params.credit
                            currency = params.currency
                            createdAt = params.createdAt
                            registeredAt = params.registeredAt
                            state = params.state
                            type = params.type
                            display = params.display
                            update(db)
                            // A state of exactly "removed" is announced as Delete, while the row
                            // stays stored with that state. Any other state is announced as an
                            // Update.
                            if (params.state == "removed") {
                                controller.profileSourceUpdateEvent.accept(NotifyObject(NotifyType.Delete, profileSource))
                            } else {
                                controller.profileSourceUpdateEvent.accept(NotifyObject(NotifyType.Update, profileSource))
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.log("WalletController:profileSourceUpdate", ex.toString())
            Unit
        }

    }
}
