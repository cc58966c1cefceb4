/*
 * Builds and shows a bottom sheet where the user switches direct-message permissions on or off for
 * another account, then sends the changed permissions to the server. updatePermissions picks the
 * starting list: the permissions of the channel role named "@" plus the owner id, or else every
 * entry of dmPermissions. It hands that list to showBlockDialog. The sheet builds all its views in
 * code and keeps the checked permissions in a local working list. On Save it calls the listener
 * only when that list changed, and the listener makes the request through a subscription kept in
 * the shared bag. The rowMedia and rowGif fields let the send-message row enable or lock the media
 * and sticker rows.
 */
package nexus.chatui.bottomsheets

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.LinearLayout.HORIZONTAL
import android.widget.LinearLayout.VERTICAL
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.rxjava3.disposables.CompositeDisposable

import kotlin.jvm.JvmStatic

import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.Theme.font_2
import nexus.appui.utils.ViewUtils.cardMatchWrap
import nexus.appui.utils.ViewUtils.frameMatchMatch
import nexus.appui.utils.ViewUtils.frameMatchWrap
import nexus.appui.utils.ViewUtils.getProgressDialog
import nexus.appui.utils.ViewUtils.getRect
import nexus.appui.utils.ViewUtils.linearMatchWrap
import nexus.appui.utils.ViewUtils.linearParams
import nexus.appui.utils.ViewUtils.linearWrapWrap
import nexus.appui.utils.ViewUtils.scrollMatchMatch
import nexus.appui.utils.ViewUtils.selectableBorderlessId
import nexus.appui.utils.ViewUtils.selectableResId
import nexus.appui.utils.ViewUtils.showErrorDialog
import nexus.chat.chatKit
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.ChatUiUtils.isCoreConnected
import nexus.chatui.utils.ChatUiUtils.toast
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.chat.ChatTextView
import nexus.chatui.widgets.rows.RowPermissionItem
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.methods.publicmethods.PublicProfile
import nexus.core.models.AccountObject

/**
 * Each instance belongs to one activity, which it uses for views, strings, dialogs and the
 * lifetime of its subscriptions.
 */
class PermissionsUtils(private val activity: Activity) {

    /**
     * Created once per instance and reused by every save request; it is dismissed on both success
     * and error.
     */
    private val progressDialog: AlertDialog = getProgressDialog(activity)
    /**
     * Holds the update request subscriptions, and init passes it with the activity to
     * ChatUiUtils.clearOnDestroy.
     */
    private val bag = CompositeDisposable()

    init {
        ChatUiUtils.clearOnDestroy(activity, bag)
    }

    /**
     * Assigned when the row loop reaches permissions 2 and 3, and read later by the send-message
     * switch listener; a later dialog on the same instance overwrites them.
     */
    private var rowMedia:RowPermissionItem? = null
    private var rowGif:RowPermissionItem? = null

    /**
     * userPermissions is only the starting state and is never changed here; all edits go to the
     * local permissions list, and Save compares the two.
     */
    private fun showBlockDialog(
        userPermissions: ArrayList<Int>,
        account: AccountObject,
        listener: PermissionSaveListener?
    ) {
        val px = dp(10f)
        // Every permission row, kept so the enable-all and disable-all button can set each switch.
        val views:ArrayList<RowPermissionItem> = arrayListOf()
        // Filled only with entries of dmPermissions that userPermissions contains, so a starting
        // value such as 99 that is not in dmPermissions is dropped and Save then sees a change.
        val permissions:ArrayList<Int> = arrayListOf()

        val bottomDialog = BottomSheetDialog(activity, nexus.appui.R.style.SheetDialog)
        val scrollView = ScrollView(activity)
        scrollView.isFillViewport = true

        val rootView = LinearLayout(activity)
        rootView.background = getRect(Theme.getColor("key_mainBackground"),
                dp(15f), dp(15f), 0, 0)
        rootView.orientation = VERTICAL
        scrollView.addView(rootView, scrollMatchMatch())

        val titleLyt = LinearLayout(activity)
        titleLyt.background = getRect(Theme.getColor("key_blockView"),
                dp(15f), dp(15f), 0, 0)
        titleLyt.orientation = HORIZONTAL
        titleLyt.gravity = Gravity.CENTER_VERTICAL
        rootView.addView(titleLyt, linearMatchWrap())

        val tvCancel = TextView(activity)
        titleLyt.addView(tvCancel, linearWrapWrap())
        tvCancel.typeface = font_2
        tvCancel.setBackgroundResource(selectableBorderlessId(activity))
        tvCancel.isClickable = true
        tvCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvCancel.setTextColor(Theme.getColor("key_primaryColor"))
        tvCancel.setPadding(dp(20f), dp(15f), dp(20f), dp(15f))
        tvCancel.setText(R.string.cancel)
        tvCancel.setOnClickListener { bottomDialog.dismiss() }

        // Weight 1 with zero width gives the title all space left between Cancel and Save, and
        // single-line ellipsizing keeps long titles from pushing the buttons away.
        val tvTittle = TextView(activity)
        titleLyt.addView(tvTittle, linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        tvTittle.setTypeface(font_2, Typeface.BOLD)
        tvTittle.gravity = Gravity.CENTER
        tvTittle.isSingleLine = true
        tvTittle.ellipsize = TextUtils.TruncateAt.END
        tvTittle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvTittle.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvTittle.setText(R.string.block_user)

        val tvSave = TextView(activity)
        titleLyt.addView(tvSave, linearWrapWrap())
        tvSave.typeface = font_2
        tvSave.setBackgroundResource(selectableBorderlessId(activity))
        tvSave.isClickable = true
        tvSave.gravity = Gravity.CENTER_VERTICAL
        tvSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvSave.setTextColor(Theme.getColor("key_primaryColor"))
        tvSave.setPadding(dp(20f), px, dp(20f), px)
        tvSave.setText(R.string.save)
        // The listener runs only when the set of checked permissions differs from the one passed
        // in. If nothing changed, the sheet just closes and nothing is sent.
        tvSave.setOnClickListener {
            bottomDialog.dismiss()
            // Comparing sets ignores order and duplicates, so a start of [1, 2] and a result of
            // [2, 1] count as unchanged.
            if (permissions.toSet() != userPermissions.toSet())
                listener?.onSaveListener(account.accountId, permissions)
        }

        val cardProfile = CardView(activity)
        val lp = linearMatchWrap()
        lp.setMargins(0, px, 0, 0)
        rootView.addView(cardProfile, lp)
        cardProfile.setCardBackgroundColor(Theme.getColor("key_blockView"))
        cardProfile.cardElevation = dp(1f).toFloat()
        cardProfile.radius = 0f

        val profileLyt = LinearLayout(activity)
        cardProfile.addView(profileLyt, cardMatchWrap())
        profileLyt.setPadding(dp(20f), px, dp(20f), px)
        profileLyt.gravity = Gravity.CENTER_VERTICAL
        profileLyt.orientation = HORIZONTAL

        val imageView = AvatarImageView(activity)
        profileLyt.addView(imageView, linearParams(70, 70))
        imageView.isClickable = true
        imageView.image.setImageResource(R.drawable.ic_avatar)
        imageView.setOnClickListener {

        }

        val subName = LinearLayout(activity)
        profileLyt.addView(subName, MATCH_PARENT, WRAP_CONTENT)
        subName.gravity = Gravity.CENTER_VERTICAL
        subName.orientation = VERTICAL
        subName.setPadding(dp(10f), 0, 0, 0)

        val nameTv = ChatTextView(activity)
        subName.addView(nameTv, WRAP_CONTENT, WRAP_CONTENT)
        nameTv.setTypeface(nameTv.typeface, Typeface.BOLD)
        nameTv.isClickable = true
        nameTv.maxLines = 2
        nameTv.setTextColor(Theme.getColor("key_primaryColor"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

        val statusTv = TextView(activity)
        subName.addView(statusTv, WRAP_CONTENT, WRAP_CONTENT)
        statusTv.setTextColor(Theme.getColor("key_textContentColor"))
        statusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        statusTv.typeface = font_2
        // Only a state exactly equal to the OFF name shows last-seen text; any other value,
        // including null, shows the online label.
        statusTv.text = if (PublicProfile.OnlineState.OFF.name == account.state)
            ChatUiUtils.getOnlineText(activity, account.lastSeen)
        else activity.getString(R.string.online)

        imageView.showAvatar(account, true)
        nameTv.text = account.displayName

        /** Permissions **/
        val permCard = CardView(activity)
        val per = linearMatchWrap()
        per.setMargins(0, px, 0, 0)
        rootView.addView(permCard, per)
        permCard.cardElevation = dp(1f).toFloat()
        permCard.setCardBackgroundColor(Theme.getColor("key_blockView"))

        val permLyt = LinearLayout(activity)
        permCard.addView(permLyt, MATCH_PARENT, WRAP_CONTENT)
        permLyt.orientation = VERTICAL

        // Read once from the starting list to set whether the media and sticker rows start
        // enabled; later changes go through the send-message switch listener.
        var hasSendMessage = userPermissions.contains(1)
        // Rows appear in dmPermissions order, and a permission starts checked only if the starting
        // list holds it.
        for (perm:Int in PublicChannel.Permissions.dmPermissions) {
            var isset = false
            if (userPermissions.contains(perm)) {
                isset = true
                permissions.add(perm)
            }

            val rowPerm = RowPermissionItem(activity)
            permLyt.addView(rowPerm, linearMatchWrap())
            rowPerm.tvName.text = getPermName(activity, perm)
            rowPerm.setChecked(isset)
            // Checking a switch adds its code to the working list and unchecking removes it, so
            // the list follows the switches.
            rowPerm.switchCompat.setOnCheckedChangeListener { _, b ->
                if (b) {
                    permissions.add(perm)
                    // when (1) with a branch perm matches only when perm is 1, the send-message
                    // permission.
                    when (1) {
                        perm -> {
                            rowMedia?.isEnabled = true
                            rowGif?.isEnabled = true
                        }
                    }
                } else {
                    permissions.remove(perm)
                    when (1) {
                        perm -> {
                            // Without send-message the media and sticker permissions are removed
                            // from the list too, and their rows are unchecked and locked until
                            // send-message is checked again.
                            permissions.remove(2)
                            permissions.remove(3)
                            rowMedia?.setChecked(false)
                            rowMedia?.isEnabled = false
                            rowGif?.setChecked(false)
                            rowGif?.isEnabled = false
                        }
                    }
                }
            }
            // Tapping anywhere on the row toggles the switch, which runs the listener above.
            rowPerm.setOnClickListener { rowPerm.switchCompat.toggle() }
            views.add(rowPerm)
            // When send-message is missing at the start, for example a start of [2], the media row
            // is shown checked but disabled.
            when(perm) {
                2 -> {
                    rowMedia = rowPerm
                    rowMedia?.isEnabled = hasSendMessage
                }
                3 -> {
                    rowGif = rowPerm
                    rowGif?.isEnabled = hasSendMessage
                }
            }
        }

        /** Enable / disable all **/
        val turnCard = CardView(activity)
        val tp = linearMatchWrap()
        tp.setMargins(0, px, 0, px)
        rootView.addView(turnCard, tp)
        turnCard.cardElevation = dp(1f).toFloat()
        turnCard.setCardBackgroundColor(Theme.getColor("key_blockView"))

        val tvTurn = TextView(activity)
        turnCard.addView(tvTurn, frameMatchWrap())
        tvTurn.setTypeface(font_2, Typeface.BOLD)
        tvTurn.gravity = Gravity.CENTER
        tvTurn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The label and color come from the working list at build time: any checked permission
        // gives the disable-all label, an empty list gives enable-all.
        tvTurn.setTextColor(if (permissions.size > 0) -0x10000 else Theme.getColor("key_primaryColor"))
        tvTurn.setPadding(px, px, px, px)
        tvTurn.setText(if (permissions.size > 0) R.string.disable_all else R.string.enable_all)
        tvTurn.setBackgroundResource(selectableResId(activity))
        tvTurn.isClickable = true
        tvTurn.setOnClickListener {
            // The branch depends on the list size at tap time, not on the label text, so after the
            // user unchecks every row by hand a tap enables all.
            if (permissions.size > 0) {
                for (item in views)
                    item.setChecked(false)

                // Cleared after unchecking the rows, so the list ends empty whatever the switch
                // listeners removed.
                permissions.clear()
                tvTurn.setText(R.string.enable_all)
                tvTurn.setTextColor(Theme.getColor("key_primaryColor"))
            } else {
                // The working list is not filled here; it grows only through each row's switch
                // listener.
                for (item in views)
                    item.setChecked(true)

                tvTurn.setText(R.string.disable_all)
                tvTurn.setTextColor(-0x10000)
            }
        }

        bottomDialog.setContentView(scrollView, frameMatchMatch())
        // Opens fully expanded so the whole sheet shows without dragging it up.
        bottomDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomDialog.show()
        // Keeps the soft keyboard hidden while the sheet is open.
        bottomDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        bottomDialog.getWindow()?.setNavigationBarColor(Theme.getColor("key_mainBackground"));

    }

    fun updatePermissions(
        account: AccountObject,
        channel: ChannelObject?,
        runnable: Runnable?
    ) {
        // No sheet is shown for the signed-in account itself; the non-null assertion throws when
        // there is no current account.
        if (NCPCore.getInstance().currentAccount!!.accountId == account.accountId)
            return

        val v:ArrayList<Int> = arrayListOf()

        if (channel != null) {
            // The owner's role is matched by the name "@" plus ownerId; with no channel or no such
            // role every dmPermission starts checked.
            val role = channel.roles.find { it.name == "@${channel.ownerId}" }
            if (role != null) v.addAll(role.permissions)
            else v.addAll(PublicChannel.Permissions.dmPermissions)
        } else v.addAll(PublicChannel.Permissions.dmPermissions)


        // The listener is called only after Save with a changed set, and it gets the account id
        // and the working list.
        showBlockDialog(v, account, object : PermissionSaveListener {
            override fun onSaveListener(accountId: String, permissions:ArrayList<Int>) {
                // When isCoreConnected returns false no request is made from here.
                if (isCoreConnected(activity)) {
                    progressDialog.show()
                    // Success dismisses the progress dialog, shows a toast and runs the caller's
                    // runnable; an error dismisses it and shows an error dialog without running
                    // the runnable.
                    bag.add(NCPCore.getInstance().chatKit.channel
                            .requestUpdatePermissions(accountId, permissions.toTypedArray<Int?>(), null, null)
                            .subscribe({
                                progressDialog.dismiss()
                                toast(activity, activity.getString(R.string.permissions_updates))
                                runnable?.run()
                            }, {
                                progressDialog.dismiss()
                                showErrorDialog(activity, null, activity.getString(R.string.request_error_repeat), false)
                            }))
                }
            }
        })
    }


    companion object {

        /**
         * Returns a new instance on every call, each with its own progress dialog and bag.
         */
        @JvmStatic
        fun getInstance(activity: Activity): PermissionsUtils {
            return PermissionsUtils(activity)
        }

        @JvmStatic
        fun getPermName(ctx: Context, perm:Int): String {
            var res = R.string.send
            when (perm) {
                0 -> res = R.string.change_group_info
                1 -> res = R.string.send_massage
                2 -> res = R.string.send_media
                3 -> res = R.string.send_sticker_gifs
                4 -> res = R.string.pin_message
                5 -> res = R.string.add_recipients
                6 -> res = R.string.remove_recipients
                7 -> res = R.string.delete_messages
                8 -> res = R.string.ban_recipients
                9 -> res = R.string.manage_roles
                10 -> res = R.string.make_call
                11 -> res = R.string.send_payment
                12 -> res = R.string.sending_sms
            }
            return ctx.getString(res)
        }

    }



    /**
     * Callback for the sheet's Save button, used by updatePermissions to send the changed list.
     */
    interface PermissionSaveListener {
        fun onSaveListener(accountId:String, permissions:ArrayList<Int>)
    }

}
