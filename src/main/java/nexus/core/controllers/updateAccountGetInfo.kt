/*
 * Runs AccountObject.updateGetInfo for the given account id against the singleton core's database.
 */
package nexus.core.controllers

import nexus.core.NCPCore
import nexus.core.models.AccountObject

internal fun updateAccountGetInfo(accountId: String) {
    NCPCore.instance.database.run {
        AccountObject.updateGetInfo(this, accountId)
    }
}
