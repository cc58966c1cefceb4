/*
 * Decodes a source update notification and forwards its params to WalletController.sourceUpdate;
 * decode failures and exceptions are logged and swallowed.
 */
package nexus.wallet

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger
import nexus.wallet.methods.notify.SourceUpdateNotify

internal class SourceUpdateHandler(
    private val controller: NetworkController,
    private val walletController: WalletController): Function1<String, Unit> {
    override fun invoke(value: String) {
        try {
            val type = SourceUpdateType().type
            val adapter = controller.core.json.adapter<EndpointNotification<SourceUpdateNotify.Params>?>(type)
            // On a null decode the let does not run, so the elvis branch logs the raw notification
            // text.
            adapter.fromJson(value)?.let {
                walletController.sourceUpdate(it.params)
            } ?:
            Logger.log(controller.TAG, java.lang.Exception("cant decode notification struct, $value"), true)
        } catch (ex: java.lang.Exception) {
            Logger.log(controller.TAG, ex, true)
        }
    }
}
