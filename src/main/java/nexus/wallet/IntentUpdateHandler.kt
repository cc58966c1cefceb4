/*
 * Turns a raw intent-update notification string into typed params and forwards them to
 * WalletController.intentUpdate, using IntentUpdateType for the full generic type; errors are
 * logged, never thrown.
 */
package nexus.wallet

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointNotification
import nexus.core.util.Logger
import nexus.wallet.methods.notify.IntentUpdateNotify

internal class IntentUpdateHandler(
            private val controller: NetworkController,
            private val walletController: WalletController): Function1<String, Unit> {
        override fun invoke(value: String) {
            try {
                val type = IntentUpdateType().type
                val adapter = controller.core.json.adapter<EndpointNotification<IntentUpdateNotify.Params>?>(type)
                // If decoding yields null, the let is skipped and the elvis branch logs the raw
                // payload; a throwing decode or controller call lands in the catch.
                adapter.fromJson(value)?.let {
                    walletController.intentUpdate(it.params)
                } ?:
                    Logger.log(controller.TAG, java.lang.Exception("cant decode notification struct, $value"), true)
            } catch (ex: java.lang.Exception) {
                Logger.log(controller.TAG, ex, true)
            }
        }
    }
