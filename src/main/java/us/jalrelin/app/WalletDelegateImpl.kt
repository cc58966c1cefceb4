package us.jalrelin.app

import nexus.core.NCPCore
import nexus.wallet.WalletDelegate

/**
 * Top-ups are offered to the accounts that the profile screen shows the balance to.
 */
class WalletDelegateImpl: WalletDelegate {
    override fun canTopUp(): Boolean {
        return NCPCore.getInstance().currentAccount?.hasPermission("SETTINGS_BALANCE") == true
    }
}
