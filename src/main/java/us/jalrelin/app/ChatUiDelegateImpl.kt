/*
 * Passes chat-screen requests on to the other modules: calls go to MainController and the call
 * screens, plans and SMS go to the billing kit's plan delegate, money goes to the wallet's
 * dialogs, and profile editing goes to MainController's fragment stack. Apart from the controller
 * it keeps no state, and NCPCore.getInstance() is read on each call, so the account and kits in
 * use are the ones active at that moment. Chat and billing plan types are matched by enum name and
 * by copying fields in order, so both sides have to keep matching names and orders.
 */
package us.jalrelin.app

import android.app.Activity
import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import nexus.appui.ui.BaseFragment
import nexus.billing.billingKit
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.call.ui.CallActivity
import nexus.call.ui.calllist.CallHistoryActivity
import nexus.chatui.ChatPlanRoute
import nexus.chatui.ChatUiDelegate
import nexus.chatui.TransferListener
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject
import nexus.wallet.walletKit
import nexus.wallet.ui.dialogs.TransferAcceptDialog
import nexus.wallet.ui.dialogs.TransferAmountDialog
import nexus.wallet.ui.dialogs.TransferViewListener

import us.jalrelin.app.app.AppNotificationManager
import us.jalrelin.app.ui.settings.account.EditAccountFragment

/**
 * What the chat screens ask of the app: calls, the open-chat marker for notifications, plans and
 * SMS through billing, the wallet's money dialogs and the own-profile editor.
 */
internal class ChatUiDelegateImpl(private val controller: MainController) : ChatUiDelegate {

    override fun createCall(
        activity: Activity,
        type: PublicCall.CallType,
        video: Boolean,
        account: AccountObject?,
        number: String?,
        channelId: String?,
        ignorePermission: Boolean,
        planRoute: ChatPlanRoute?
    ) {
        // Every argument is passed through unchanged; nothing is checked here, and
        // ignorePermission is left for newCall to act on.
        controller.newCall(activity, type, video, account, number, channelId, ignorePermission, planRoute)
    }

    override fun openCallView(context: Context, callId: String?): Boolean {
        // A null callId returns false so the chat screen knows no call view was opened; otherwise
        // true is returned once CallActivity.getInstance has been called.
        if (callId == null) return false
        CallActivity.getInstance(context, callId)
        return true
    }

    /**
     * Notifications for the chat on screen are not posted, and its posted ones are removed.
     */
    override fun setOpenChannelId(channelId: String) {
        AppNotificationManager.getInstance().openChannelId = channelId
    }

    override fun openCallHistory(activity: Activity, accountId: String, channelId: String?) {
        CallHistoryActivity.getInstance(activity, accountId, channelId)
    }

    override fun canMakeCall(): Boolean {
        // Only the current account's CALL_MAIN permission decides. With no current account the
        // safe call gives null, and "== true" turns that into false.
        return NCPCore.getInstance().currentAccount?.hasPermission("CALL_MAIN") == true
    }

    override suspend fun canSendMoney(): Boolean {
        return NCPCore.getInstance().walletKit.controller.canTransferMoney()
    }

    override suspend fun planRoutes(type: ChatPlanRoute.RouteType, destination: String, profilePlanId: String?): List<ChatPlanRoute> {
        // The route type is mapped by enum name, so a chat type named sms becomes
        // ProfilePlanRoute.RouteType.sms; a chat type with no billing constant of the same name
        // makes valueOf throw IllegalArgumentException.
        return NCPCore.getInstance().billingKit.controller.planDelegate.planRoutes(
            ProfilePlanRoute.RouteType.valueOf(type.name),
            destination,
            profilePlanId
        ).map {
            // Each billing result becomes one ChatPlanRoute. A missing route or package stays
            // null, and the five fields are copied by position, so a change to either
            // constructor's parameter order must be made here too.
            ChatPlanRoute(
                it.route?.let { r ->
                    ChatPlanRoute.Route(r.rate, r.currency, r.callerID, r.profilePlanID, r.profilePlanServiceID)
                },
                it.`package`?.let { p ->
                    ChatPlanRoute.Package(p.total, p.available, p.callerID, p.profilePlanID, p.profilePlanServiceID)
                }
            )
        }
    }

    override fun selectSmsPlan(
        fragment: BaseFragment,
        phoneNumber: String,
        callback: (profilePlanId: String?, name: String?, icon: String?, phoneNumber: String?) -> Unit
    ) {
        // The picker always opens for the sms route type, and callback is passed on unchanged, so
        // its arguments are whatever the billing picker supplies.
        NCPCore.getInstance().billingKit.controller.planDelegate.selectPlan(
            fragment,
            ProfilePlanRoute.RouteType.sms,
            phoneNumber,
            callback
        )
    }

    override fun getPlanInfo(context: Context, profilePlanId: String, callback: (name: String?, icon: String?, phoneNumber: String?) -> Unit) {
        NCPCore.getInstance().billingKit.controller.planDelegate.getPlanInfo(context, profilePlanId, callback)
    }

    override suspend fun sendSms(profilePlanId: String, profileServiceId: String, phoneNumber: String, text: String): String? {
        return NCPCore.getInstance().billingKit.controller.planDelegate.sendSms(profilePlanId, profileServiceId, phoneNumber, text)
    }

    override fun editMyAccount(activity: AppCompatActivity, containerId: Int) {
        // A new editor fragment is made on every call and pushed into containerId under its own
        // baseTag.
        val fragment = EditAccountFragment.getInstance()
        controller.pushFragment(activity, containerId, fragment, fragment.baseTag)
    }

    override fun openTransferInfo(activity: Activity, info: PublicMessage.MessageMedia.MediaWallet, text: String) {
        TransferAcceptDialog.getInstance(activity, info, text).show()
    }

    override fun openSendMoney(activity: Activity, toAccount: AccountObject, listener: TransferListener) {
        TransferAmountDialog.getInstance(activity, object : TransferViewListener {
            override fun transferView(walletMessage: PublicMessage.MessageMedia.MediaWallet?, updatedAt: Double?, note: String?) {
                // A transfer result without a wallet message is dropped and never reaches
                // listener; a null note is passed on as an empty string.
                walletMessage?.let { listener.transferView(it, updatedAt, note ?: "") }
            }

            override fun transferViewClose() {
                listener.transferViewClose()
            }
        }).show(toAccount)
    }
}
