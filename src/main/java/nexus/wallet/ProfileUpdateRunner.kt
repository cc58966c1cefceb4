/*
 * Acts as a database task that saves a fetched profile through the wallet controller. A non-null
 * save result is logged as updated, and a null one is logged as an error.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileGet

internal class ProfileUpdateRunner(
        private val walletController: WalletController,
        private val resp: ProfileGet.Response
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        walletController.saveProfile(db, resp)?.let {
            Logger.log("requestUpdateProfile", "updated")
        } ?: run {
            Logger.log("requestUpdateProfile", "save profile error")
        }
    }
}
