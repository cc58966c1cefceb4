/*
 * Models the wallet.transfer.update notification, whose params are a Transfer; id defaults to null
 * and version to 1.0.
 */
package nexus.wallet.methods.notify

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.Serializable
import nexus.wallet.common.Transfer

@Serializable
class TransferUpdateNotify : EndpointNotificationType<TransferUpdateNotify.Params> {

    override var id: String? = null
    override lateinit var params: Params
    override var version: Double = 1.0
    override var method: String = "wallet.transfer.update"

    // MARK: - Params
    @Serializable
    class Params : Transfer()

}
