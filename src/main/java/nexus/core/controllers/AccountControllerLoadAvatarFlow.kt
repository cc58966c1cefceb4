/*
 * Passes each avatar file that the file loader yields to the caller's collector, for one account
 * and either its thumbnail or its full image. When the account has no stored local name for that
 * variant, the file's name is first saved to the account's database row and to the in-memory
 * AccountObject. A change event is then sent inside the same transaction.
 */
package nexus.core.controllers

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.withContext
import nexus.core.NCPCore
import nexus.core.models.AccountObject
import nexus.core.util.Logger

internal class AccountControllerLoadAvatarFlow(
    private val accountObj: AccountObject,
    private val thumb: Boolean,
) {
    /**
     * Upstream failures are handed to logAvatarLoadError by catch, so they are not passed to
     * collect.
     */
    suspend operator fun invoke(collector: FlowCollector<File>) {
        NCPCore.instance.file.loadAvatar(
            fileId = accountObj.remoteFileId,
            localName = accountObj.localFileName,
            localThumbName = accountObj.localThumbName,
            thumb = thumb,
        )
            .catch { t -> logAvatarLoadError(t) }
            .collect { file ->
                // Only store the file name when no local name is known yet
                val refresh = (thumb && accountObj.localThumbName.isNullOrEmpty())
                        || (!thumb && accountObj.localFileName.isNullOrEmpty())

                if (refresh) {
                    // The database work runs on the IO dispatcher, and the emit at the end waits
                    // for it to finish.
                    withContext(Dispatchers.IO) {
                        try {
                            NCPCore.instance.database.runInTransaction {
                                val account = AccountObject.findAccount(this, accountObj.accountId)
                                account?.let { found ->
                                    if (thumb) {
                                        found.localThumbName = file.name
                                        // The in-memory object is updated along with the row, so
                                        // later files from this same flow see a name and skip the
                                        // write.
                                        accountObj.localThumbName = file.name
                                    } else {
                                        found.localFileName = file.name
                                        accountObj.localFileName = file.name
                                    }
                                    found.update(this)
                                    // Listeners get the row as stored, not the accountObj passed
                                    // in.
                                    NCPCore.instance.account.accountChangeEvent.accept(found)
                                }
                            }
                        } catch (exception: Exception) {
                            // Database errors are only logged, so the file is still emitted.
                            Logger.log("AccountController:loadAvatar", exception.message.orEmpty())
                        }
                    }
                }
                // Every collected file is emitted, whether or not the name was stored.
                collector.emit(file)
            }
    }
}
