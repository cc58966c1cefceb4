/*
 * Extensions that fetch the WalletKit stored in core storage, throwing when it was never
 * registered, plus a field key.
 */
package nexus.wallet

import nexus.core.NCPCore
import nexus.core.util.FieldKey

val NCPCore.walletKit: WalletKit
    get() {
        return this.storage.get<WalletKit>("WalletKit")
                ?: throw Exception("WalletKit not initiated")
    }

@JvmName("walletKitOf") fun getWalletKit(core: NCPCore): WalletKit = core.walletKit

val FieldKey.Companion.lasTopUpSourceId
    get() = FieldKey("lasTopUpSourceId")
