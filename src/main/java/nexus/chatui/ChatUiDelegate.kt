/*
 * Declares what the chat UI needs from the host app for calls, SMS plans and money transfers, and
 * ChatUiController keeps the instance passed to initialize. The suspend members must be called
 * from a coroutine.
 */
package nexus.chatui

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import nexus.appui.ui.BaseFragment
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

interface ChatUiDelegate {

    /**
     * account, number and channelId may be null (a phone-network call has no account or chat);
     * the permission check runs unless ignorePermission is true.
     */
    fun createCall(
        activity: Activity,
        type: PublicCall.CallType,
        video: Boolean,
        account: AccountObject?,
        number: String?,
        channelId: String?,
        ignorePermission: Boolean = false,
        planRoute: ChatPlanRoute? = null
    )

    fun openCallView(context: Context, callId: String?): Boolean
    fun setOpenChannelId(channelId: String)
    fun openCallHistory(activity: Activity, accountId: String, channelId: String?)

    fun canMakeCall(): Boolean
    suspend fun canSendMoney(): Boolean

    /**
     * Lists routes of the given type for a destination, optionally limited to one profilePlanId.
     * Each result's profilePlanId() and serviceId() correspond to sendSms's first two parameters.
     */
    suspend fun planRoutes(type: ChatPlanRoute.RouteType, destination: String, profilePlanId: String?): List<ChatPlanRoute>
    /**
     * The selected plan comes back through callback, and any of its four values may be null.
     */
    fun selectSmsPlan(
        fragment: BaseFragment,
        phoneNumber: String,
        callback: (profilePlanId: String?, name: String?, icon: String?, phoneNumber: String?) -> Unit
    )

    /**
     * The callback reports plan details, and each of them may be null.
     */
    fun getPlanInfo(context: Context, profilePlanId: String, callback: (name: String?, icon: String?, phoneNumber: String?) -> Unit)

    /**
     * profilePlanId and profileServiceId are required here, unlike the nullable ids returned by
     * ChatPlanRoute's accessors.
     */
    suspend fun sendSms(profilePlanId: String, profileServiceId: String, phoneNumber: String, text: String): String?
    fun editMyAccount(activity: AppCompatActivity, containerId: Int)

    fun openTransferInfo(
        activity: Activity,
        info: PublicMessage.MessageMedia.MediaWallet,
        text: String
    )

    /**
     * listener is a TransferListener, and its transferViewClose has an empty default body.
     */
    fun openSendMoney(
        activity: Activity,
        toAccount: AccountObject,
        listener: TransferListener
    )
}
