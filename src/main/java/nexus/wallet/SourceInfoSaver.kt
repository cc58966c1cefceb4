/*
 * Database callback that updates every stored profile-source row matching the notified source id,
 * setting its source data and the first received description, then writing it back.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.core.util.Logger
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.methods.notify.SourceUpdateNotify
import nexus.wallet.models.ProfileSourceObject

internal class SourceInfoSaver(
        private val source: SourceUpdateNotify.Params,
        private val descs: DescriptionsGet.Response): Function1<SQLiteDatabase, Unit> {
    override fun invoke(db: SQLiteDatabase) {
        try {
            val sources = ProfileSourceObject.findAll(db, source.id)
            for (item in sources) {
                item.source = source
                // first() throws on an empty list; SourceUpdateResponseHandler builds this saver
                // only after checking that descriptions is non-empty.
                item.sourceInfo = descs.descriptions.first()
                item.update(db)
            }
        } catch (e: Exception) {
            // Only a fixed save-error value is logged here, not the caught exception.
            Logger.log("WalletController:sourceUpdate", WalletController.WalletControllerError.profileSourceSaveError.error, true)
        }
    }
}
