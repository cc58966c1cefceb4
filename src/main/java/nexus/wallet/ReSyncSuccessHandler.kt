/*
 * Records a successful resync in the log. The received source list is not inspected or stored
 * here.
 */
package nexus.wallet

import io.reactivex.rxjava3.functions.Consumer

import nexus.core.util.Logger
import nexus.wallet.models.ProfileSourceObject

internal object ReSyncSuccessHandler : Consumer<List<ProfileSourceObject>> {

    override fun accept(sources: List<ProfileSourceObject>) {
        Logger.log("WalletController", "reSynced")
    }
}
