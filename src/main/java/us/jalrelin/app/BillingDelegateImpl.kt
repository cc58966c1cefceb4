/*
 * Answers billing-module requests by passing them to the app's MainController or to the chat,
 * wallet and account services. Opening the support chat reads the support id from the current
 * account config and shows a progress dialog. It then creates a direct channel on the IO
 * dispatcher, and on the main thread dismisses the dialog and pushes the message list into the
 * given container. Balance checks suspend on the wallet controller, and plan activation asks for
 * the user's profile again.
 */
package us.jalrelin.app

import android.app.Activity

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.utils.ViewUtils
import nexus.billing.BillingDelegate
import nexus.chat.getChatKit
import nexus.chatui.messagelist.MessageListFragment
import nexus.core.NCPCore
import nexus.core.controllers.account
import nexus.wallet.getWalletKit

class BillingDelegateImpl(private val controller: MainController): BillingDelegate {
    override fun openSupportChat(activity: AppCompatActivity, containerId:Int) {
        val progressDialog = ViewUtils.getProgressDialog(activity)
        val config = NCPCore.getInstance().currentAccount?.config


        // With no current account or no support id, no dialog is shown and no request is made.
        config?.supportAccountId?.let { supportId ->
            progressDialog.show()
            CoroutineScope(Dispatchers.IO).launch {
                getChatKit(NCPCore.getInstance()).channel.createDMAsync(supportId)?.channelId?.let { channelId ->
                    withContext(Dispatchers.Main) {
                        // The dialog is dismissed before the fragment lookup, so it closes even
                        // when no fragment is returned. That null result also falls through to the
                        // branch below, which dismisses it again.
                        progressDialog.dismiss()
                        MessageListFragment.getInstance(
                            activity,
                            channelId
                        )?.let { chat ->
                            controller.pushFragment(
                                activity,
                                containerId,
                                chat,
                                chat.baseTag
                            )
                        }
                    }
                } ?: withContext(Dispatchers.Main) {
                    // No channel or no fragment could be opened
                    progressDialog.dismiss()
                }
            }
        }

    }

    override fun openTopUpBalance(activity: Activity, profilePaymentSource: String) {
        controller.openTopUp(activity, profilePaymentSource)
    }

    override suspend fun checkBalance(amount: Int): Boolean {
        return getWalletKit(NCPCore.getInstance()).controller.checkBalance(amount)
    }

    /**
     * A plan can bring the account a number, so its profile is asked for again.
     */
    override fun onPlanActivate(userId: String, active: Boolean) {
        NCPCore.getInstance().account.requestGetProfile(arrayOf(userId))
    }

}
