/*
 * Fetches account profiles through the core network and applies the reply: a single profile and a
 * profile list both feed accountUpdates, IDs reported as not found are deleted from the database,
 * and any exception is only logged.
 */
package nexus.core.controllers

import nexus.core.NCPCore
import nexus.core.methods.account.GetProfile
import nexus.core.models.AccountObject
import nexus.core.util.Logger

internal suspend fun AccountController.requestGetProfileTask(accountIds: Array<String>?) {
    try {
        val request = GetProfile(GetProfile.Params(accountIds))
        val response = NCPCore.getInstance().network.request(request)
        if (response.result != null) {
            response.result?.profile?.let {
                accountUpdates(arrayOf(it))
            }
            response.result?.profiles?.let {
                accountUpdates(it)
            }
            response.result?.notFound?.let {
                // An empty notFound list skips the database work entirely.
                if (it.isNotEmpty())
                    core.database.run {
                        it.forEach { id -> AccountObject(id).delete(this) }
                    }
            }
        }
    } catch (ex: Exception) {
        Logger.log("requestGetProfile", ex)
    }
}
