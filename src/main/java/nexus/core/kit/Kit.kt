package nexus.core.kit

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController

/**
 * Base class for kits linked to the core
 *
 * @param core NCPCore to link to module
 */
abstract class Kit(
    var core: NCPCore
) {
    /**
     * Method to be called when switching accounts
     */
    abstract fun switchAccount(account: Account?)

    /**
     * Method to be called when connection state changes
     */
    abstract fun socketChange(state: NetworkController.ConnectionState)

    /**
     * Resynchronizes the module's state
     */
    abstract fun reSync()
}
