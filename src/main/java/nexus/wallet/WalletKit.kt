/*
 * Plugs the wallet feature into the core as a Kit. Construction stores the instance in core
 * storage under "WalletKit", which is where the walletKit extension looks it up. Account-switch,
 * socket-state and resync events from the core are passed on to a WalletController.
 */
package nexus.wallet

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.kit.Account
import nexus.core.kit.Kit
import nexus.core.kit.KitBuilder
import nexus.wallet.migrations.WalletMigration

class WalletKit(core: NCPCore) : Kit(core) {

    init {
        core.storage["WalletKit"] = this
    }

    val controller: WalletController = WalletController(core)
    @JvmName("controllerOf") fun getController() = controller

    companion object {
        val builder = object: KitBuilder() {

            override fun build(core: NCPCore): Kit = WalletKit(core)
        }

        @JvmStatic
        val walletKit: WalletKit
            get() = NCPCore.instance.walletKit
    }

    override fun switchAccount(account: Account?) {
        // The wallet migration is applied on every account switch, including a switch to a null
        // account, before the controller receives the account.
        NCPCore.instance.database.applyMigration(WalletMigration())
        account?.let { controller.switchAccount(it) }
    }
    override fun socketChange(state: NetworkController.ConnectionState) {
        controller.socketChange(state)
    }

    override fun reSync() {
        controller.reSync()
    }
}
