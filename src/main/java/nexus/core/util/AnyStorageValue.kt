/*
 * Callbacks for reacting to connection state changes, account switches and resync requests.
 */
package nexus.core.util

import nexus.core.controllers.NetworkController
import nexus.core.kit.Account

interface AnyStorageValue {

    fun socketChange(state: NetworkController.ConnectionState)
    fun switchAccount(account: Account)
    fun reSync()

}
