/*
 * Shows a notifications menu for one channel or for a whole account and sends the chosen delivery
 * setting through the chat channel. showDialog builds four entries, maps the picked position to a
 * deliveryOption and an optional ttl, then calls withChannel when a channel is given and
 * withAccount otherwise. Both requests show one shared progress dialog while they run and an error
 * dialog if they fail. Their subscriptions are collected in bag, which ChatUiUtils.clearOnDestroy
 * ties to the activity.
 */
package nexus.chatui.bottomsheets

import android.app.Activity

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.ui.SelectMenuItem
import nexus.appui.ui.SelectMenuSheet
import nexus.appui.utils.ViewUtils
import nexus.chat.chatKit
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils
import nexus.core.NCPCore

class SnoozeUtils(val activity: Activity) {

    private val bag = CompositeDisposable()
    private val progressDialog = ViewUtils.getProgressDialog(activity)

    init {
        ChatUiUtils.clearOnDestroy(activity, bag)
    }

    companion object {
        @JvmStatic
        fun getInstance(activity: Activity) = SnoozeUtils(activity)
    }

    /**
     * At least one argument must be non-null: when channelObject is null, accountId is
     * dereferenced with !!.
     */
    fun showDialog(channelObject: ChannelObject?, accountId: String?) {
        val items = ArrayList<SelectMenuItem>()
        var string = activity.getString(R.string.mute1hour)
        items.add(SelectMenuItem(string))
        string = activity.getString(R.string.mute12hour)
        items.add(SelectMenuItem(string))
        string = activity.getString(R.string.mute1day)
        items.add(SelectMenuItem(string))

        // The fourth entry toggles. It reads "enable" only for a known channel whose notifications
        // are off, and a null channel always gets "disable".
        if (channelObject != null && !channelObject.isNotifyEnabled) {
            string = activity.getString(R.string.enable)
            items.add(SelectMenuItem(string))
        } else {
            string = activity.getString(R.string.disable)
            items.add(SelectMenuItem(string))
        }

        val bottomSheet = SelectMenuSheet(activity, activity.getString(R.string.notifications), items)
        bottomSheet.showDialog { position ->
            var deliveryOption = 0
            var ttl: Int? = null

            // Positions follow the order in which the items were added. Positions 0 to 2 all send
            // deliveryOption 3 and differ only in ttl; for example, the second entry sends 3 with
            // ttl 43200.
            when (position) {
                0 -> {
                    deliveryOption = 3
                    ttl = 3600
                }
                1 -> {
                    deliveryOption = 3
                    ttl = 43200
                }
                2 -> {
                    deliveryOption = 3
                    ttl = 86400
                }
                3 -> {
                    // Repeats the label test above so the value sent matches the entry shown: 0
                    // with "enable" and 1 with "disable". ttl stays null here.
                    deliveryOption = if (channelObject != null && !channelObject.isNotifyEnabled) 0 else 1
                }
            }

            if (channelObject == null) {
                withAccount(deliveryOption, ttl, accountId!!)
            } else {
                withChannel(deliveryOption, ttl, channelObject.channelId!!)
            }
        }
    }

    private fun withChannel(deliveryOption: Int, ttl: Int?, channelId: String) {
        // When the core is not connected nothing happens at all, and no progress or error dialog
        // appears.
        if (ChatUiUtils.isCoreConnected(activity)) {
            progressDialog.show()
            // ttl is sent as a Double, and a null ttl stays null.
            bag.add(NCPCore.getInstance().chatKit.channel
                .requestChannelUpdate(channelId, deliveryOption = deliveryOption, snoozeTtl = ttl?.toDouble())
                .subscribe(
                    { progressDialog.dismiss() },
                    {
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(activity, null, activity.getString(R.string.request_error_repeat), false)
                    }
                )
            )
        }
    }

    /**
     * Follows the same flow as withChannel but applies the setting to the account id, passing the
     * arguments by position.
     */
    private fun withAccount(deliveryOption: Int, ttl: Int?, accountId: String) {
        if (ChatUiUtils.isCoreConnected(activity)) {
            progressDialog.show()
            bag.add(NCPCore.getInstance().chatKit.channel
                .requestUpdateDelivery(accountId, deliveryOption, ttl?.toDouble())
                .subscribe(
                    { progressDialog.dismiss() },
                    {
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(activity, null, activity.getString(R.string.request_error_repeat), false)
                    }
                )
            )
        }
    }



}
