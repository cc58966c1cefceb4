/*
 * Collects helpers for call screens: the dial pad's per-account preferences, a foreground check,
 * lookups forwarded to ChatUiUtils, an EditText text flow, and starting calls. createCall ties
 * several of these together. It picks the region from the number or from the saved country, runs
 * the microphone permission check, and hands a call type to the call manager.
 */
package nexus.call.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import nexus.appui.utils.AppPermissionUtils
import nexus.call.NexusCall
import nexus.call.getCallKit
import nexus.call.getLastDialedNumber
import nexus.call.getSelectedCountryCode
import nexus.call.helpers.CallType
import nexus.call.methods.PlanRoute
import nexus.call.ui.dialpad.DialPadActivity
import nexus.call.ui.dialpad.MapFlow
import nexus.chatui.utils.ChatUiUtils
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject
import nexus.core.util.FieldKey

/**
 * Returns a snapshot of the values. An empty map, or any exception while copying, gives an empty
 * list.
 */
fun Map<String, NexusCall>.getList() : List<NexusCall>{
    return try {
        if (isNotEmpty()) values.toList() else emptyList()
    }catch (e:Exception){
        e.printStackTrace()
        emptyList()
    }
}

object CallUtils {
    /**
     * Request code passed with the microphone permission check in createCall.
     */
    private const val RECORD_AUDIO_REQUEST = 55

    /**
     * True unless this process is the one in the foreground.
     */
    @JvmStatic
    fun appInBackground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // When the process list is unavailable or this process is not in it, importance is null
        // and the method reports background.
        val importance = activityManager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.importance
        return importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    // The dial pad's country and last number are kept per account.
    @JvmStatic
    fun getSelectedCountry(): String? =
        NCPCore.getInstance().currentAccount?.getStringPref(FieldKey.getSelectedCountryCode())

    @JvmStatic
    fun setSelectedCountry(code: String) {
        // With no current account the setters do nothing, and the getters return null, or "" for
        // the last number.
        NCPCore.getInstance().currentAccount?.setStringPref(FieldKey.getSelectedCountryCode(), code)
    }

    @JvmStatic
    fun getLastDialedNumber(): String =
        NCPCore.getInstance().currentAccount?.getStringPref(FieldKey.getLastDialedNumber()) ?: ""

    @JvmStatic
    fun setLastDialedNumber(number: String) {
        NCPCore.getInstance().currentAccount?.setStringPref(FieldKey.getLastDialedNumber(), number)
    }

    /**
     * Whether dialed numbers are sent in E.164 form; the account's number format setting.
     */
    @JvmStatic
    fun getFormatDialedNumber(): Boolean = ChatUiUtils.formatDialedNumber

    /**
     * The region of the number's calling code, or "" when none matches.
     */
    @JvmStatic
    fun getCountryIsoCode(number: String): String = ChatUiUtils.getCountryIsoCode(number) ?: ""

    @JvmStatic
    fun isCoreConnected(activity: Activity): Boolean = ChatUiUtils.isCoreConnected(activity)

    @JvmStatic
    fun getOnlineText(context: Context, lastOnline: Long): String = ChatUiUtils.getOnlineText(context, lastOnline)

    @JvmStatic
    fun getAccountCategoryIcon(accountObject: AccountObject): Int? = ChatUiUtils.getAccountCategoryIcon(accountObject)

    /**
     * The text of the field as it changes.
     */
    @JvmStatic
    fun textInputAsFlow(editText: EditText): Flow<CharSequence> = MapFlow(callbackFlow<CharSequence> {
        // Each change emits the whole current text, with null sent as an empty string. The watcher
        // is added when the flow is collected and removed when collection ends.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                trySend(s ?: "")
            }

            override fun afterTextChanged(s: Editable?) {}
        }
        editText.addTextChangedListener(watcher)
        awaitClose { editText.removeTextChangedListener(watcher) }
    })

    /**
     * Starts a call from a screen. A phone number without a plan route opens the dial pad to pick
     * one; the others need the microphone permission unless the caller has checked it.
     */
    @JvmStatic
    @JvmOverloads
    fun createCall(
        activity: Activity,
        type: PublicCall.CallType,
        peerAccount: AccountObject? = null,
        channelId: String? = null,
        phoneNumber: String? = null,
        isVideo: Boolean = false,
        route: PlanRoute? = null,
        ignorePermission: Boolean = false,
    ) {
        // This runs before the permission check, so a phone call without a route opens the dial
        // pad with the number, or "", without asking for the microphone.
        if (type == PublicCall.CallType.peer2PSDN && route == null) {
            DialPadActivity.getInstance(activity, DialPadActivity.ACTION_OPEN_NUMBER, phoneNumber ?: "")
            return
        }
        if (!ignorePermission && !AppPermissionUtils.checkRecordAudioPermission(activity, RECORD_AUDIO_REQUEST)) return
        // A missing peer account or phone number ends the method without a call. Calls from PSDN
        // to a peer are not started here.
        val callType = when (type) {
            PublicCall.CallType.peer2peer -> CallType.Peer2Peer(peerAccount ?: return, isVideo, peerAccount.displayName)
            // A conference of no chat is a new one, created under this title.
            PublicCall.CallType.conference -> CallType.Conference(channelId, if (channelId == null) activity.getString(nexus.call.R.string.conference_call) else null)
            // The country comes from the number's calling code and falls back to the saved dial
            // pad country when that is empty.
            PublicCall.CallType.peer2PSDN -> CallType.Peer2PSDN(
                phoneNumber ?: return,
                null,
                null,
                getCountryIsoCode(phoneNumber).ifEmpty { getSelectedCountry() },
                route?.profilePlanId(),
                route,
            )
            PublicCall.CallType.PSDN2peer -> return
        }
        // The call starts on the IO dispatcher in a new scope that is not tied to the activity, so
        // leaving the screen does not cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            getCallKit(NCPCore.getInstance()).callManager.startCall(callType)
        }
    }
}
